/*
 * Shows the balance of a named player, online or offline, to the command sender. The name is
 * resolved to a UUID, and the display name comes from the stored user when one exists. The economy
 * provider's asynchronous lookup then sends either the formatted balance or an error chosen by the
 * type of the failure's cause.
 */
package de.rennetia.essentialsplus.features.economy.money.commands.variants;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.economy.exceptions.PlayerNotFoundException;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class MoneyViewCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public MoneyViewCommand() {
        super("View another player's balance.");
        this.targetPlayerArg = withRequiredArg("player", "View another player's balance.", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        // Viewing another player's balance requires this permission.
        requirePermission("essentialsplus.money.view.others");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);

        // An unresolvable name stops here with a message that includes the typed name, and no
        // economy lookup is made.
        if (targetUuid == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // Get username for display (from database for offline players)
        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
        // Uses the stored username when one exists and the typed name otherwise.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        // Nothing is sent synchronously. The reply arrives when the future completes, either here
        // or in the exceptionally handler below.
        EconomyProvider.getBalance(targetUuid).thenAccept(balance -> {
            String formattedBalance = EconomyProvider.formatCurrency(balance);
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.balance.other", Map.of("{player}", targetUsername, "{balance}", formattedBalance));
        }).exceptionally(ex -> {
            // Only PlayerNotFoundException has its own message. Any other cause is reported
            // through the generic economy error, with the cause's message text inserted.
            Throwable cause = ex.getCause();
            if (cause instanceof PlayerNotFoundException) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_not_found");
            } else {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.economy_error", Map.of("{error}", cause.getMessage()));
            }
            return null;
        });
    }
}
