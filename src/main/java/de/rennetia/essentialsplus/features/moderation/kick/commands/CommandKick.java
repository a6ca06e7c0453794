/*
 * Handles the kick command. It resolves the named online player, refuses targets holding
 * essentialsplus.kick.bypass, and settles the reason and the sender name. It then passes the
 * notify, broadcast and kick steps as a callback to
 * CommandInterceptionManager.executeWithInterception under the command's name. Inside that
 * callback the target is looked up again by username, so a player who left in between gets a
 * not-found message instead of a kick. The kick-all variant is attached as a subcommand, and the
 * returned future is already complete, so it does not track the callback.
 */
package de.rennetia.essentialsplus.features.moderation.kick.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.moderation.kick.KickUtils;
import de.rennetia.essentialsplus.features.moderation.kick.commands.subcommands.KickAllCommand;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandKick extends AbstractAsyncCommand {
    private final RequiredArg<String> targetPlayerArg;
    private final OptionalArg<String> reason;

    public CommandKick() {
        super("kick", "Kick a player from the server");
        this.addAliases("ekick");
        this.requirePermission("essentialsplus.kick.other");
        this.setAllowsExtraArguments(true);
        // The argument accepts any string; ArgTypeOnlinePlayer only overrides the suggestions, so
        // the real check happens in executeAsync through PlayerNameResolver.
        this.targetPlayerArg = this.withRequiredArg("player", "The name of the player to kick", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        this.reason = this.withOptionalArg("reason", "The reason for kicking the player", ArgTypes.STRING);
        this.addSubCommand(new KickAllCommand());
    }

    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext context) {
        CommandSender cs = context.sender();
        String targetName = this.targetPlayerArg.get(context);
        PlayerRef target = PlayerNameResolver.getPlayerByName(targetName);

        // Unknown names and stale references are both reported as not found, and the command ends
        // before anything is registered with the interception manager.
        if (target == null || !target.isValid()) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found",
                Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        // Bypass is checked on the target's UUID, so even a sender holding
        // essentialsplus.kick.other cannot kick a protected player.
        if(PermissionsModule.get().hasPermission(target.getUuid(), "essentialsplus.kick.bypass") == true) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.kick.error.bypass",
                Map.of("{player}", target.getUsername()));
            return CompletableFuture.completedFuture(null);
        }

        String kickReason = this.reason.get(context) != null ? this.reason.get(context) : "No reason specified";

        // Only one trailing double quote is removed, so a reason typed as spam" becomes spam while
        // a leading quote stays in place.
        if(kickReason.endsWith("\"")) {
            kickReason = kickReason.substring(0, kickReason.length() - 1);
        }

        // This username appears both in the kick screen and in the broadcast as the kicker.
        String kickedBy = cs.getUsername();

        // Store target info for interception
        final String targetUsername = target.getUsername();

        // Execute kick with interception - only kick if not cancelled
        final String finalKickReason = kickReason;
        // The lambda captures only final copies of the target name, reason and kicker, so it sees
        // the values validated above.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Re-resolve target player (in case it disconnected)
            PlayerRef freshTarget = PlayerNameResolver.getPlayerByName(targetUsername);
            if (freshTarget == null || !freshTarget.isValid()) {
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetUsername));
                return;
            }

            // Send success message
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.kick.success",
                Map.of("{player}", targetUsername));

            // Broadcast to all online players
            KickUtils.broadcastKick(targetUsername, finalKickReason, kickedBy);

            // Kick the player
            String kickMessage = KickUtils.buildKickMessage(finalKickReason, kickedBy);
            // The success message and broadcast go out before the kick, and broadcastKick walks
            // every world's players, so the target, still connected at that point, also receives
            // the broadcast.
            PlayerUtils.kickPlayer(freshTarget, kickMessage);
        });

        // Returns at once whether or not the callback has run yet.
        return CompletableFuture.completedFuture(null);
    }
}
