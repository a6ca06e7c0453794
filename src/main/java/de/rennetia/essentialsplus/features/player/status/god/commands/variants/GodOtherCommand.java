/*
 * Toggles god mode for a player named in the command by adding or removing the Invulnerable
 * component on that player's entity. The name is resolved to an online PlayerRef and its entity
 * reference is checked on the calling thread; the toggle itself is queued on the target's world
 * thread, where the store is read and changed. Each toggle also records the new state in
 * GodStatusManager and messages both the sender and the target.
 */
package de.rennetia.essentialsplus.features.player.status.god.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.god.GodStatusManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command variant to toggle god mode for other players.
 * 
 * <p>Usage: /god &lt;player&gt;</p>
 * <p>Permissions: essentialsplus.god.other</p>
 */
public class GodOtherCommand extends CommandBase {

    /**
     * Parsed as a plain string; the suggestion override only offers online player names for
     * completion, so any text can reach executeSync and is checked there.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = withRequiredArg(
        "player", "Toggle god mode for another player.",
        ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public GodOtherCommand() {
        super("Toggle god mode for another player.");
        // Callers without this permission are stopped by the command system before executeSync
        // runs.
        this.requirePermission("essentialsplus.god.other");
    }

    /**
     * Executes the command to toggle god mode for another player.
     * 
     * @param context Command context
     */
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Get target player name from arguments
        String targetName = targetPlayerArg.get(context);
        
        // Get target player
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // An unknown name ends the command with an error that quotes the typed name, and nothing
        // is scheduled.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                Map.of("{player}", targetName)
            );
            return;
        }
        
        // Get component references
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();

        // A null or no longer valid reference means there is no entity to change, so the command
        // stops before touching the store.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }
        
        Store<EntityStore> targetStore = targetRef.getStore();
        
        // Run on target player's world thread
        World targetWorld = targetStore.getExternalData().getWorld();
        // The store is only read and changed inside this world task, so the replies reach the
        // sender after executeSync has already returned.
        targetWorld.execute(() -> {
            // Check if target player already has god mode
            Invulnerable invulnerable = targetStore.getComponent(targetRef, Invulnerable.getComponentType());
            // The component's presence alone is the god state; its contents are never inspected,
            // so two toggles in a row return the player to their starting state.
            boolean currentlyInvulnerable = (invulnerable != null);
            
            GodStatusManager godStatusManager = GodStatusManager.getInstance();
            
            if (currentlyInvulnerable) {
                // God mode is enabled - disable it
                targetStore.tryRemoveComponent(targetRef, Invulnerable.getComponentType());
                // The manager is updated right after the component changes so that both hold the
                // same state.
                godStatusManager.setGod(targetPlayerRef, false);
                
                // Send messages
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.god.disabled.other",
                    Map.of("{player}", targetPlayerRef.getUsername())
                );
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.god.disabled");
            } else {
                // God mode is disabled - enable it
                targetStore.putComponent(targetRef, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
                godStatusManager.setGod(targetPlayerRef, true);
                
                // Send messages
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.god.enabled.other",
                    Map.of("{player}", targetPlayerRef.getUsername())
                );
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.god.enabled");
            }
        });
    }
}
