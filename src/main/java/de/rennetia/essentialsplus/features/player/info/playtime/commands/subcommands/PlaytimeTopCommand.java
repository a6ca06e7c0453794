/*
 * Builds a playtime leaderboard. The optional amount is defaulted to 10 and clamped to the range 1
 * to 50. All users from the user manager are then sorted by total playtime, highest first, and cut
 * to that many. The sender gets a header with the real count, then one numbered entry per user.
 */
package de.rennetia.essentialsplus.features.player.info.playtime.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Subcommand: /pt top [amount]
 * Zeigt die Top X Spieler nach Spielzeit.
 */
public class PlaytimeTopCommand extends CommandBase {

    private final OptionalArg<Integer> amountArg;

    public PlaytimeTopCommand() {
        super("top", "Display the top players by playtime.");
        // Typed as INTEGER and optional, so the value read in executeSync is null when the
        // argument is omitted.
        this.amountArg = withOptionalArg("amount", "The number of top players to display (default: 10, max: 50).", ArgTypes.INTEGER);
        requirePermission("essentialsplus.playtime.top");
    }

    @Override
    @NonNullDecl
    protected void executeSync(@Nonnull CommandContext context) {
        Integer amount = amountArg.get(context);
        if (amount == null) {
            amount = 10; // Standardwert
        }
        // Limit auf max 50 begrenzen
        if (amount > 50) {
            amount = 50;
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.top.limit_exceeded");
        }
        // Limit auf min 1 begrenzen
        if (amount < 1) {
            amount = 1;
        }

        // Sortiere und limitiere
        List<User> topUsers = EssentialsPlus.getUserManager().getAllUsers().stream()
                .sorted(Comparator.comparingLong(User::getTotalPlaytime).reversed())
                .limit(amount)
                .collect(Collectors.toList());

        // Since amount is at least 1, this branch is reached only when the user manager returns no
        // users at all. Otherwise the header reports topUsers.size(), which can be below amount,
        // e.g. 3 users with amount 10 shows 3.
        if (topUsers.isEmpty()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.top.no_data");
            return;
        }

        // Ausgabe des Leaderboards
        MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.top.header",
                Map.of("{amount}", String.valueOf(topUsers.size())));

        // Ranks start at 1 and grow by one per entry in sorted order, so the largest total is rank
        // 1.
        int rank = 1;
        for (User user : topUsers) {
            String formattedTime = TimeUtil.formatTimeReadable(
                    context.sender(),
                    user.getTotalPlaytime()
            );

            // Ausgabe pro Eintrag
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.top.entry", Map.of(
                    "{rank}", String.valueOf(rank),
                    "{player}", user.getUsername(),
                    "{time}", formattedTime
            ));
            rank++;
        }
    }
}
