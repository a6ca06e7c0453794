/*
 * Sets another player's nickname. The typed player name is resolved to a player reference, and
 * that player's entity reference is checked. The work is then scheduled on the target's world
 * thread. There, the nickname feature's enabled flag is read and NickManager stores the nickname
 * under the target's UUID. Both sender and target get a translated message showing the nickname
 * with the configured prefix and suffix, or the sender alone gets the failure reason.
 */
package de.rennetia.essentialsplus.features.player.nick.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command variant for setting another player's nickname.
 * Usage: /nick <player> <nickname>
 */
public class NickOtherCommand extends CommandBase {
    
    /**
     * Declared as a plain string, so any name can be typed; the online-player type only supplies
     * suggestions, and the name is resolved to a player later in executeSync.
     */
    private final RequiredArg<String> targetPlayerArg = 
            this.withRequiredArg("player", "The player to set the nickname for", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    private final RequiredArg<String> nicknameArg = 
            this.withRequiredArg("nickname", "The nickname to set (supports color codes)", ArgTypes.STRING);
    
    public NickOtherCommand() {
        super("Set another player's display name");
        // Only senders holding this permission can run this variant.
        requirePermission("essentialsplus.nick.other");
    }
    
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Get the target player
        String targetName = targetPlayerArg.get(context);
        
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // A null result means the name did not resolve to a player, so nothing is scheduled and
        // the sender sees the typed name in the error.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }
        
        String nickname = nicknameArg.get(context);
        
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        
        // Without a valid reference the store, and with it the target's world, cannot be reached,
        // so the command stops before scheduling.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }
        
        // Execute in target's world thread
        Store<EntityStore> store = targetRef.getStore();
        EntityStore entityStore = store.getExternalData();
        World targetWorld = entityStore.getWorld();
        
        // The lambda runs on the world's executor after executeSync has returned, so the enabled
        // check and the nickname write happen there, using the captured context and player
        // reference.
        targetWorld.execute(() -> {
            // Check if nicknames are enabled
            ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();
            if (!config.isEnabled()) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.nick.disabled");
                return;
            }
            
            NickManager nickManager = NickManager.getInstance();
            
            // Attempt to set the nickname
            NickManager.NicknameValidationResult result = nickManager.setNickname(targetPlayerRef.getUuid(), nickname);
            
            // The shown nickname is the raw argument wrapped in config prefix and suffix; for
            // example, prefix "~", nickname "Bob" and an empty suffix give "~Bob".
            if (result.isValid()) {
                // Build the full display nickname with prefix/suffix from config
                String displayNick = config.getPrefix() + nickname + config.getSuffix();
                
                // Send success message to the sender
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.nick.success.other", Map.of("{player}", targetPlayerRef.getUsername(), "{nickname}", displayNick));
                // Send success message to the target player
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.nick.success", Map.of("{nickname}", displayNick));
            } else {
                // A null reason falls back to a fixed English text so the placeholder always gets
                // a value.
                String reason = result.getReason() != null ? result.getReason() : "Unknown error";
                    MessageUtils.sendTranslated(context.sender(), "essentialsplus.nick.failed", Map.of("{reason}", reason));
            }
        });
    }
}
