/*
 * Resets a nickname either for the sender or for a player named in the optional argument. After
 * the feature toggle is checked, the target is resolved, and a separate permission is required
 * only when the target is someone else. The target's entity reference must then be valid. Removal
 * is handed to the world that owns the target's entity store, where the nickname is checked and
 * removed, and the sender, plus the target when they differ, get translated replies.
 */
package de.rennetia.essentialsplus.features.player.nick.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to remove a player's nickname.
 * Usage: /nick reset [player]
 */
public class NickResetCommand extends CommandBase {
    
    /**
     * A plain string, not a player type: it is matched to a player through PlayerNameResolver, and
     * leaving it out makes the sender the target.
     */
    private final OptionalArg<String> targetPlayerArg = 
            this.withOptionalArg("player", "The player to reset the nickname for (optional, defaults to self)", ArgTypes.STRING);
    
    public NickResetCommand() {
        super("reset", "Remove your nickname");
        // This permission gates both forms; resetting someone else also needs
        // essentialsplus.nick.other, which is checked inside executeSync.
        requirePermission("essentialsplus.nick.self");
    }
    
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender cs = context.sender();
        
        // Check if nicknames are enabled
        ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();
        if (!config.isEnabled()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.nick.disabled");
            return;
        }
        
        PlayerRef targetPlayerRef;
        boolean isSelf;
        
        // Check if targeting another player
        if (targetPlayerArg.provided(context)) {
            String targetName = targetPlayerArg.get(context);
            
            // A null result stops the command with an error that repeats the typed name.
            targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
            if (targetPlayerRef == null) {
                MessageUtils.sendTranslated(cs, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
                return;
            }
            isSelf = false;
            
            // Check other permission
            PlayerRef senderRef = Universe.get().getPlayer(cs.getUuid());
            // The sender is looked up as an online player by UUID, so a sender with no matching
            // player gets no_permission here before any permission lookup.
            if (senderRef == null || !PermissionsModule.get().hasPermission(senderRef.getUuid(), "essentialsplus.nick.other")) {
                MessageUtils.sendTranslated(cs, "essentialsplus.error.no_permission");
                return;
            }
        } else {
            // Resetting own nickname
            targetPlayerRef = Universe.get().getPlayer(cs.getUuid());
            // Without an argument the sender must be a player, because otherwise there is nobody
            // to reset.
            if (targetPlayerRef == null) {
                MessageUtils.sendTranslated(cs, "essentialsplus.error.player_only");
                return;
            }
            isSelf = true;
        }
        
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        
        // Stops before anything is scheduled, because the store and world below are reached
        // through this reference.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.error.player_data_not_found");
            return;
        }
        
        // Final variables for lambda
        PlayerRef finalTargetPlayerRef = targetPlayerRef;
        // These copies are needed because both variables are assigned in branches, so they are not
        // effectively final and the lambda cannot capture them.
        boolean finalIsSelf = isSelf;
        
        // Execute in target's world thread
        Store<EntityStore> store = targetRef.getStore();
        EntityStore entityStore = store.getExternalData();
        World targetWorld = entityStore.getWorld();
        
        // The nickname check and the removal happen inside this task, so they see the state at the
        // time the world runs it.
        targetWorld.execute(() -> {
            NickManager nickManager = NickManager.getInstance();
            
            // Check if player has a nickname
            if (!nickManager.hasNickname(finalTargetPlayerRef.getUuid())) {
                // Self and other replies use different keys, and the other form names the target
                // by username.
                if (finalIsSelf) {
                    MessageUtils.sendTranslated(cs, "essentialsplus.nick.reset.no_nickname");
                } else {
                    MessageUtils.sendTranslated(cs, "essentialsplus.nick.reset.no_nickname.other", Map.of("{player}", finalTargetPlayerRef.getUsername()));
                }
                return;
            }
            
            // Remove the nickname
            boolean success = nickManager.removeNickname(finalTargetPlayerRef.getUuid());
            
            if (success) {
                if (finalIsSelf) {
                    MessageUtils.sendTranslated(cs, "essentialsplus.nick.reset.success");
                } else {
                    MessageUtils.sendTranslated(cs, "essentialsplus.nick.reset.success.other", Map.of("{player}", finalTargetPlayerRef.getUsername()));
                    // The target gets the same message as a self reset, since from their side
                    // their own nickname was removed.
                    MessageUtils.sendTranslated(finalTargetPlayerRef, "essentialsplus.nick.reset.success");
                }
            } else {
                // Reached when removeNickname returns false even though hasNickname returned true
                // just before.
                MessageUtils.sendTranslated(cs, "essentialsplus.error.generic");
            }
        });
    }
}
