/*
 * Handles the remove subcommand, which takes one player off the sender's ignore list. After the
 * player-only and feature checks, it resolves the sender by username and the target by the typed
 * name. It confirms an ignore actually exists before calling IgnoreManager.unignorePlayer. Every
 * reply goes to the sender's PlayerRef.
 */
package de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class IgnoreRemoveCommand extends CommandBase {
    /**
     * The raw name is resolved to a UUID in executeSync. Suggestions only offer online players.
     */
    private final RequiredArg<String> targetPlayerArg =
            this.withRequiredArg("player", "The player to unignore", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public IgnoreRemoveCommand() {
        super("remove", "Remove a player from your ignore list");
        // This is the same general permission as clear, not the .self permission that the base
        // command requires.
        this.requirePermission("essentialsplus.ignore");
    }

    @NonNullDecl
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Players only
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_only");
            return;
        }

        // Check if feature is enabled
        if (!IgnoreManager.isEnabled()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.feature_disabled");
            return;
        }

        // The sender's PlayerRef is found again by username. It supplies the UUID that owns the
        // list and is the target of every later message.
        PlayerRef playerRef = PlayerNameResolver.getPlayerByName(context.sender().getUsername());

        // Get target player name
        String targetName = this.targetPlayerArg.get(context);

        // Try to find UUID by name
        UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
        // A null UUID means the name could not be resolved, so the ignore list is never checked.
        if (targetUuid == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        // Check if player is actually ignored
        if (!IgnoreManager.isIgnored(playerRef.getUuid(), targetUuid)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.not_ignored",
                    Map.of("{player}", targetName));
            return;
        }

        // Remove from ignore list
        boolean success = IgnoreManager.unignorePlayer(playerRef.getUuid(), targetUuid);

        // Messages use the name as typed, unlike the base command, which prefers the stored
        // username.
        if (success) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.removed",
                    Map.of("{player}", targetName));
        } else {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.generic");
        }
    }
}
