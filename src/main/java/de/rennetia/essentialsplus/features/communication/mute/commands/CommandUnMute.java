/*
 * Handles the unmute command, the counterpart of muting. The typed name is resolved to a UUID, a
 * player without an active mute is refused with an error, and the removal runs as a callback
 * through CommandInterceptionManager. The callback clears the mute, confirms to the sender and
 * notifies the target only if they are online. As with muting, the returned future is always
 * already completed.
 */
package de.rennetia.essentialsplus.features.communication.mute.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandUnMute extends AbstractAsyncCommand {
    private final RequiredArg<String> otherPlayerName = withRequiredArg("name", "The name of the other player", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public CommandUnMute() {
        super("unmute", "Unmute a previously muted player");
        // Uses the same permission as the mute command, so anyone who may mute may also unmute.
        this.requirePermission("essentialsplus.mute");
        addAliases("eunmute");
        setAllowsExtraArguments(true);
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext context) {
        CommandSender cs = context.sender();

        String targetName = otherPlayerName.get(context);
        // Null means the name could not be resolved, and the command stops with an error before
        // any mute lookup.
        java.util.UUID muteUuid = PlayerNameResolver.getUuidByName(targetName);

        if (muteUuid == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        // Try to get the player name from user manager
        User muteUser = EssentialsPlus.getUserManager().getUserIfExists(muteUuid);
        // Falls back to the typed name when no stored user exists for the UUID.
        String muteUsername = muteUser != null ? muteUser.getUsername() : targetName;

        // Checked before the callback, so a player without a mute gets an error instead of a
        // success message and no unmute call is made.
        if (!EssentialsPlus.getUserManager().isMuted(muteUuid)) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.unmute.error.not_muted");
            return CompletableFuture.completedFuture(null);
        }

        // Interception for CommandUnMute
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            EssentialsPlus.getUserManager().unmuteUser(muteUuid);
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.unmute.success", Map.of("{player}", muteUsername));

            // Also try to notify the target if they're online
            PlayerRef onlineRef = Universe.get().getPlayer(muteUuid);
            if (onlineRef != null) {
                MessageUtils.sendTranslated(onlineRef, "essentialsplus.unmute.success.target");
            }
        });

        // Returned at once without waiting on the interception, so callers cannot tell from the
        // future whether the unmute happened.
        return CompletableFuture.completedFuture(null);
    }

}
