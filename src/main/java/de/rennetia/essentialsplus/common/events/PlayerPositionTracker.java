package de.rennetia.essentialsplus.common.events;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Tracks player positions to detect movement and fire PlayerMoveEvent.
 * Each check compares current positions with the last stored ones and fires events when positions change.
 */
public class PlayerPositionTracker {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    // Threshold for considering a position change as movement (to avoid tiny fluctuations)
    private static final double POSITION_THRESHOLD = 0.01;

    /**
     * Keyed by player UUID. The map is concurrent because each world's check runs as its own task
     * and all of them write here.
     */
    private final Map<UUID, PlayerPosition> lastPositions = new ConcurrentHashMap<>();

    /**
     * Check all players and fire PlayerMoveEvent for those who moved.
     */
    public void checkAllPlayers(Store<EntityStore> store) {
        for (World world : Universe.get().getWorlds().values()) {
            // Each world's players are checked inside that world's own task, using that world's
            // entity store rather than the store passed in.
            world.execute(() -> {
                for (PlayerRef playerRef : world.getPlayerRefs()) {
                    // Skip if player is null or invalid
                    if (playerRef == null || !playerRef.isValid()) {
                        continue;
                    }

                    checkPlayer(world.getEntityStore().getStore(), playerRef, world);
                }
            });
        }
    }

    /**
     * Check a single player's position and fire event if moved.
     */
    private void checkPlayer(Store<EntityStore> store, PlayerRef playerRef, World currentWorld) {
        UUID uuid = playerRef.getUuid();
        // Copied so the stored value is not shared with the live transform.
        Vector3d currentPosition = new Vector3d(playerRef.getTransform().getPosition());

        PlayerPosition lastPos = lastPositions.get(uuid);

        // A player's first sighting only records a baseline and never fires an event.
        if (lastPos == null) {
            // First time tracking this player, just store their position
            lastPositions.put(uuid, new PlayerPosition(currentPosition, currentWorld));
            return;
        }

        // Check if player moved
        if (hasPositionChanged(lastPos.position, currentPosition)) {
            // Fire PlayerMoveEvent
            EventUtils.executePlayerMoveEvent(
                    store,
                    playerRef,
                    lastPos.world,
                    currentWorld,
                    new Vector3d(lastPos.position),
                    new Vector3d(currentPosition)
            );

            // Update stored position
            lastPositions.put(uuid, new PlayerPosition(currentPosition, currentWorld));
        }
    }

    /**
     * Check if position has changed significantly.
     */
    private boolean hasPositionChanged(Vector3d oldPos, Vector3d newPos) {
        double dx = Math.abs(oldPos.x - newPos.x);
        double dy = Math.abs(oldPos.y - newPos.y);
        double dz = Math.abs(oldPos.z - newPos.z);

        // The threshold applies per axis, not to the distance. A step of 0.008 on every axis moves
        // about 0.014 in total but fires nothing. The baseline only updates after a move fires, so
        // drifting 0.005 per check fires on the third check (0.015 > 0.01). A world change at the
        // same coordinates fires nothing, since worlds are not compared.
        return dx > POSITION_THRESHOLD || dy > POSITION_THRESHOLD || dz > POSITION_THRESHOLD;
    }

    /**
     * Remove player from tracking.
     */
    public void removePlayer(UUID uuid) {
        // Until an entry is removed, the player's next check compares against this stale baseline.
        lastPositions.remove(uuid);
    }

    /**
     * Clear all tracked positions.
     */
    public void clear() {
        lastPositions.clear();
    }

    /**
     * Internal class to store player position data.
     */
    private static class PlayerPosition {
        Vector3d position;
        World world;

        PlayerPosition(Vector3d position, World world) {
            this.position = position;
            this.world = world;
        }
    }
}
