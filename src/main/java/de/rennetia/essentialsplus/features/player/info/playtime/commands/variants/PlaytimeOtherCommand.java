/*
 * Shows another player's stored total playtime, and their session time and online status when they
 * are connected. The name argument is resolved to a PlayerRef, then to a UUID, then to a User
 * record. Each failed step sends its own error and stops. Output is a header naming the user and
 * the total. It ends with either the session line plus an online status, or an offline status
 * alone.
 */
package de.rennetia.essentialsplus.features.player.info.playtime.commands.variants;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Variant: /pt <player>
 * Zeigt die Playtime-Daten eines anderen Spielers.
 */
public class PlaytimeOtherCommand extends CommandBase {

    /**
     * Declared as a plain STRING with online-player suggestions, so any typed name is accepted and
     * only resolved during execution.
     */
    private final RequiredArg<String> targetPlayerArg;

    public PlaytimeOtherCommand() {
        super("Display another player's playtime.");

        // Target-Argument
        this.targetPlayerArg = withRequiredArg("player",
                "The player whose playtime to show", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

        requirePermission("essentialsplus.playtime.other");
    }

    @Override
    @NonNullDecl
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);

        // Spieler anhand des Namens auflösen
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // The resolver gives null when no player matches the typed name; this error uses the
        // old-tag send variant and echoes the name as typed.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslatedWithOldTag(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }
        UUID targetUUID = targetPlayerRef.getUuid();

        // User-Objekt über den UserManager abrufen
        User user = EssentialsPlus.getUserManager().getUserIfExists(targetUUID);
        // The player resolved but has no stored User record, so there is no playtime to read.
        if (user == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.no_data",
                    Map.of("{player}", targetName));
            return;
        }

        // From here on the stored username is shown in the header, while the earlier error
        // messages used the name as typed.
        long totalPlaytime = user.getTotalPlaytime();
        String totalFormatted = TimeUtil.formatTimeReadable(context.sender(), totalPlaytime);

        // Ausgabe
        MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.header.other",
                Map.of("{player}", user.getUsername()));

        MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.total",
                Map.of("{time}", totalFormatted));

        // Session-Zeit nur anzeigen, wenn Spieler online ist
        if (Universe.get().getPlayer(targetUUID) != null && Universe.get().getPlayer(targetUUID).isValid()) {

            // For an offline target the same subtraction would measure time since the last join
            // rather than a running session, which is why it is done only in this online branch.
            // The online check needs both a non-null player and isValid().
            long sessionPlaytime = System.currentTimeMillis() - user.getLastJoinTimestamp();
            String sessionFormatted = TimeUtil.formatTimeReadable(context.sender(), sessionPlaytime);

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.session",
                    Map.of("{time}", sessionFormatted));

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.status_online");
        } else {
            // Offline targets get only the status line and no session time.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.playtime.status_offline");
        }
    }
}
