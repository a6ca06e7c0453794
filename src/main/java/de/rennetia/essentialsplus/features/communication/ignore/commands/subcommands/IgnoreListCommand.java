/*
 * Shows an ignore list: the sender's own list when no name is given, or another player's list when
 * a name is given. The branch sets the target UUID, the display name and a checkingOther flag.
 * That flag then chooses between the own-list and other-list versions of the empty and header
 * messages. Each entry is sent as a separate translated line with its start time, remaining time
 * and a silent marker.
 */
package de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.user.IgnoredPlayer;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class IgnoreListCommand extends CommandBase {
    /**
     * This argument is optional. Whether it is present decides between the own-list mode and the
     * other-player mode.
     */
    private final OptionalArg<String> targetPlayerArg =
            this.withOptionalArg("player", "The player to check (optional)", ArgTypes.STRING);

    public IgnoreListCommand() {
        super("list", "View ignore list");
        // Viewing your own list needs only this permission. Viewing another player's list also
        // needs essentialsplus.ignore.list.others, which is checked in executeSync.
        this.requirePermission("essentialsplus.ignore.list.self");
    }

    @NonNullDecl
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Check if feature is enabled
        if (!IgnoreManager.isEnabled()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.feature_disabled");
            return;
        }

        UUID targetUuid;
        String targetName;
        // This stays false for the own-list path. It is set only after another player's name has
        // resolved, and it later selects the .other message keys.
        boolean checkingOther = false;

        // Check if target player argument is provided
        String otherPlayerName = this.targetPlayerArg.get(context);

        // An empty string counts as no argument, so it falls through to the own-list path.
        if (otherPlayerName != null && !otherPlayerName.isEmpty()) {
            // Player wants to view someone else's list
            if (context.isPlayer()) {
                // The extra permission is checked only for player senders. A non-player sender
                // reaches the name lookup directly, without it.
                PlayerRef playerRef = PlayerNameResolver.getPlayerByName(context.sender().getUsername());

                // Check if player has permission to view others' lists
                boolean hasPermission = PermissionsModule.get().hasPermission(
                        playerRef.getUuid(), "essentialsplus.ignore.list.others"
                );

                if (!hasPermission) {
                    MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.no_permission");
                    return;
                }
            }

            // Try to find player by name
            targetUuid = PlayerNameResolver.getUuidByName(otherPlayerName);
            if (targetUuid == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                        Map.of("{player}", otherPlayerName));
                return;
            }

            // The name shown is the text as typed, not a username taken from storage.
            targetName = otherPlayerName;
            checkingOther = true;
        } else {
            // Player wants to view their own list
            if (!context.isPlayer()) {
                // Without a name there is no UUID to look up for a non-player sender, so this path
                // requires a player.
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_only");
                return;
            }

            PlayerRef playerRef = PlayerNameResolver.getPlayerByName(context.sender().getUsername());
            targetUuid = playerRef.getUuid();
            targetName = playerRef.getUsername();
        }

        // Get ignore list
        List<IgnoredPlayer> ignoredPlayers = IgnoreManager.getIgnoredPlayers(targetUuid);

        // The empty case returns before any header is sent, so a header always comes with at least
        // one entry.
        if (ignoredPlayers.isEmpty()) {
            if (checkingOther) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.ignore.list.empty.other",
                        Map.of("{player}", targetName));
            } else {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.ignore.list.empty");
            }
            return;
        }

        // Header
        if (checkingOther) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.ignore.list.header.other",
                    Map.of("{player}", targetName, "{count}", String.valueOf(ignoredPlayers.size())));
        } else {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.ignore.list.header",
                    Map.of("{count}", String.valueOf(ignoredPlayers.size())));
        }

        // List entries
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        for (IgnoredPlayer ignored : ignoredPlayers) {
            // getIgnoredAt is passed to Date(long), so it is read as epoch milliseconds.
            String since = dateFormat.format(new Date(ignored.getIgnoredAt()));
            // The remaining time is formatted for the sender, who may differ from the list's
            // owner.
            String expires = TimeUtil.formatTimeReadable(context.sender(), ignored.getRemainingTime());
            // The marker is a fixed untranslated string. Its leading space lets it be appended
            // directly after the other text, and it is empty for non-silent entries.
            String silentIndicator = ignored.isSilent() ? " [Silent]" : "";

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.ignore.list.entry",
                    Map.of(
                            "{player}", ignored.getUsername(),
                            "{since}", since,
                            "{expires}", expires,
                            "{silent}", silentIndicator
                    ));
        }
    }
}
