package de.rennetia.essentialsplus.features.player.status.god;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Manages god status for players.
 * 
 * <p>God mode prevents players from taking damage.</p>
 * 
 * <h3>Thread Safety</h3>
 * <p>All operations are thread-safe using a concurrent collection.</p>
 * 
 * <h3>State Persistence</h3>
 * <p>God status is kept in memory only and does not persist across restarts.
 * The manager only tracks states during the session.</p>
 */
public class GodStatusManager {
    
    private static final GodStatusManager INSTANCE = new GodStatusManager();
    
    /**
     * Set of god player UUIDs.
     * Thread-safe for concurrent access.
     */
    private final Set<UUID> godPlayers = ConcurrentHashMap.newKeySet();
    
    private GodStatusManager() {}
    
    @Nonnull
    public static GodStatusManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Checks if a player has god mode.
     * 
     * @param playerId The player UUID
     * @return true if the player has god mode enabled
     */
    public boolean hasGod(@Nonnull UUID playerId) {
        return godPlayers.contains(playerId);
    }
    
    /**
     * Checks if a player has god mode.
     * 
     * @param playerRef The player reference
     * @return true if the player has god mode enabled
     */
    public boolean hasGod(@Nonnull PlayerRef playerRef) {
        return hasGod(playerRef.getUuid());
    }
    
    /**
     * Sets god status for a player.
     * 
     * @param playerId The player UUID
     * @param godEnabled true to enable, false to disable
     */
    public void setGod(@Nonnull UUID playerId, boolean godEnabled) {
        if (godEnabled) {
            godPlayers.add(playerId);
        } else {
            godPlayers.remove(playerId);
        }
    }
    
    /**
     * Sets god status for a player.
     * 
     * @param playerRef The player reference
     * @param godEnabled true to enable, false to disable
     */
    public void setGod(@Nonnull PlayerRef playerRef, boolean godEnabled) {
        setGod(playerRef.getUuid(), godEnabled);
    }
    
    /**
     * Applies the Invulnerable component to a player tracked as having god mode.
     * 
     * @param store The entity store
     * @param ref The player entity reference
     * @param playerRef The player reference
     */
    public void applyGod(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!hasGod(playerRef)) {
            return;
        }
        
        // Check if god status already exists
        Invulnerable invulnerable = store.getComponent(ref, Invulnerable.getComponentType());
        if (invulnerable == null) {
            store.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        }
    }
    
    /**
     * Disables god mode for a player and removes it from the manager.
     * 
     * <p>Removes the component and cleans up the state.</p>
     * 
     * @param store The entity store
     * @param ref The player entity reference
     * @param playerRef The player reference
     */
    public void disableGod(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!hasGod(playerRef)) {
            return;
        }
        
        // Remove component
        store.tryRemoveComponent(ref, Invulnerable.getComponentType());
        
        // Remove from manager
        godPlayers.remove(playerRef.getUuid());
    }
    
    /**
     * Removes a player from the manager.
     * 
     * @param playerId Player UUID
     */
    public void removePlayer(@Nonnull UUID playerId) {
        godPlayers.remove(playerId);
    }
    
    /**
     * Removes a player from the manager.
     * Convenience variant with PlayerRef.
     * 
     * @param playerRef Player reference
     */
    public void removePlayer(@Nonnull PlayerRef playerRef) {
        removePlayer(playerRef.getUuid());
    }
    
    /**
     * Gets all players with god mode.
     * 
     * @return Unmodifiable set of god player UUIDs
     */
    @Nonnull
    public Set<UUID> getAllGodPlayers() {
        return Set.copyOf(godPlayers);
    }
}
