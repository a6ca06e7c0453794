/*
 * Handles the tpahere command, which asks another player to come to the sender. Checks run in a
 * fixed order: sender not dead, target found by name, target not the sender, no ignore link either
 * way, then the cooldown. Each failed check sends a translated message to the sender and returns
 * before any request is stored. Only when every check passes is a request recorded in TPAManager
 * with isHere true, and both players are notified.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to tpahere (teleport another player to you).
 * Usage: /tpahere <player>
 */
public class CommandTpahere extends AbstractPlayerCommand {
    
    /**
     * The argument is parsed as a plain string, and the online-player type only supplies
     * suggestions, so any text is accepted here and checked by name lookup inside execute.
     */
    private final RequiredArg<String> targetPlayerArg = withRequiredArg("player", "The player to teleport here", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    
    public CommandTpahere() {
        super("tpahere", "Request another player to teleport to you");
        addAliases("etpahere");
        // Players without this permission node cannot run the command under either name.
        requirePermission("essentialsplus.tpahere");
    }
    
    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }
        
        // The raw typed name; it is also echoed back in the not-found message.
        String targetName = targetPlayerArg.get(context);
        
        // Find target player
        PlayerRef target = PlayerNameResolver.getPlayerByName(targetName);
        
        // A null result means the resolver found no player for the typed name, so no request is
        // made.
        if (target == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }
        
        // Can't request teleport to yourself
        if (target.getUuid().equals(playerRef.getUuid())) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.tpa.error.self_request");
            return;
        }
        
        // Check if sender (who would teleport to target) is ignoring the target
        if (IgnoreManager.isEnabled() && IgnoreManager.isBlockTpaRequestsEnabled() &&
                IgnoreManager.isIgnored(playerRef.getUuid(), target.getUuid())) {
            // Reached only when the ignore feature and its tpa blocking are both enabled and the
            // sender ignores the target.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.you_are_ignoring",
                    Map.of("{player}", target.getUsername()));
            return;
        }
        
        // Check if target (who would receive the request) is ignoring the sender
        if (IgnoreManager.isEnabled() && IgnoreManager.isBlockTpaRequestsEnabled() &&
                IgnoreManager.isIgnored(target.getUuid(), playerRef.getUuid())) {
            // The reverse ignore check decides whether the sender learns they are blocked.
            boolean isSilent = IgnoreManager.isIgnoreSilent(target.getUuid(), playerRef.getUuid());
            
            if (isSilent) {
                // Silent mode: Show "request sent" but don't actually send it
                MessageUtils.sendTranslated(playerRef, "essentialsplus.tpa.request.sent",
                        Map.of("{player}", target.getUsername()));
            } else {
                // Non-silent mode: Show "cannot tpa" message
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.cannot_tpa",
                        Map.of("{player}", target.getUsername()));
            }
            return;
        }
        
        // Check if target is AFK and show warning (but still allow the request)
        if (AFKManager.getInstance().isAFK(target)) {
            // Only a warning: execution continues, so an AFK target still receives the request
            // unless the cooldown check below stops it.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.afk.warning.player_afk",
                    Map.of("{player}", target.getUsername()));
            
            // Note: We don't return here - tpa requests still work for AFK players
            // The warning is just informational so the sender knows they're AFK
        }
        
        // Check cooldown
        if (CommandInterceptionManager.hasCooldown(playerRef.getUuid(), "tpahere")) {
            // Remaining cooldown for this sender under the key tpahere, formatted by TimeUtil for
            // the message.
            long remaining = CommandInterceptionManager.getRemainingCooldown(playerRef.getUuid(), "tpahere");
            String remainingTime = TimeUtil.formatTime(remaining);
            MessageUtils.sendTranslated(playerRef, "essentialsplus.commandinterception.cooldown.teleport",
                Map.of("{time}", remainingTime));
            return;
        }
        
        // Send request (isHere = true for tpahere)
        TPAManager tpaManager = EssentialsPlus.getTpaManager();
        // Sender UUID first, target UUID second, and true marks the request as a here-type
        // request, unlike a plain tpa.
        tpaManager.addRequest(playerRef.getUuid(), target.getUuid(), true);
        
        MessageUtils.sendTranslated(playerRef, "essentialsplus.tpa.request.sent",
                Map.of("{player}", target.getUsername()));
        
        MessageUtils.sendTranslated(target, "essentialsplus.tpahere.request.received",
                Map.of("{player}", playerRef.getUsername()));
        // A second message to the target, separate from the tpahere notice above it.
        MessageUtils.sendTranslated(target, "essentialsplus.tpa.request.received.actions");
    }
}
