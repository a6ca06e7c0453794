/*
 * Tracks per-player random-teleport cooldowns and pending warmups in two maps keyed by player
 * UUID. Cooldowns are stored as absolute end times in milliseconds: setCooldown writes now plus
 * the duration, hasCooldown drops an entry once that time has passed, and getRemainingCooldown
 * counts down to it. A warmup is a WarmupData snapshot whose clock starts when it is built.
 * Starting a new warmup replaces any earlier one for the same player. cancelWarmup, removeWarmup,
 * removePlayer and clear just drop entries.
 */
package de.rennetia.essentialsplus.features.teleportation.rtp;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Manages RTP cooldowns and warmups
 */
public class RTPManager {

    /**
     * Maps a player UUID to the System.currentTimeMillis() value at which the cooldown ends; the
     * concurrent maps allow reads and updates from different threads.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * At most one warmup per player, since entries are keyed by UUID.
     */
    private final Map<UUID, WarmupData> activeWarmups = new ConcurrentHashMap<>();

    /**
     * Check if a player has an active RTP cooldown.
     */
    public boolean hasCooldown(UUID playerUuid) {
        Long cooldownEnd = cooldowns.get(playerUuid);
        if (cooldownEnd == null)
            return false;

        // Expired entries are removed lazily here, so an entry stays in the map until this check
        // or an explicit removal. Example: an end time of T+30000 is still active at T+29999 and
        // is cleared at T+30000.
        if (System.currentTimeMillis() >= cooldownEnd) {
            cooldowns.remove(playerUuid);
            return false;
        }

        return true;
    }

    /**
     * Get remaining cooldown time in milliseconds.
     */
    public long getRemainingCooldown(UUID playerUuid) {
        Long cooldownEnd = cooldowns.get(playerUuid);
        if (cooldownEnd == null)
            return 0;

        // Expired entries are not removed here; a past end time makes remaining negative, and the
        // max clamps it to 0. Example: an end time of T+30000 queried at T+10000 gives 20000.
        long remaining = cooldownEnd - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    /**
     * Set cooldown for a player.
     */
    public void setCooldown(UUID playerUuid, long durationMillis) {
        // Zero or negative durations are ignored and leave any existing cooldown in place rather
        // than clearing it.
        if (durationMillis > 0) {
            cooldowns.put(playerUuid, System.currentTimeMillis() + durationMillis);
        }
    }

    /**
     * Remove cooldown for a player.
     */
    public void removeCooldown(UUID playerUuid) {
        cooldowns.remove(playerUuid);
    }

    /**
     * Start a warmup for a player.
     */
    public void startWarmup(PlayerRef playerRef, World targetWorld, Vector3d targetPosition,
            Vector3d startPosition, long warmupDuration, boolean movementAllowed, Rotation3f rotation,
            long cooldownDuration) {
        WarmupData warmupData = new WarmupData(playerRef, targetWorld, targetPosition, startPosition,
                warmupDuration, movementAllowed, rotation, cooldownDuration);
        // put replaces a warmup already running for this UUID, so its clock restarts.
        activeWarmups.put(playerRef.getUuid(), warmupData);
    }

    /**
     * Check if a player has an active warmup.
     */
    public boolean hasActiveWarmup(UUID playerUuid) {
        return activeWarmups.containsKey(playerUuid);
    }

    /**
     * Get warmup data for a player.
     */
    public WarmupData getWarmup(UUID playerUuid) {
        return activeWarmups.get(playerUuid);
    }

    /**
     * Cancel a player's warmup.
     */
    public void cancelWarmup(UUID playerUuid) {
        // Has the same effect as removeWarmup; both only drop the map entry.
        activeWarmups.remove(playerUuid);
    }

    /**
     * Remove a player's warmup.
     */
    public void removeWarmup(UUID playerUuid) {
        activeWarmups.remove(playerUuid);
    }

    /**
     * Clear all cooldowns and active warmups.
     */
    public void clear() {
        cooldowns.clear();
        activeWarmups.clear();
    }

    /**
     * Remove a player's data from managed maps.
     * 
     * @param playerUuid The UUID of the player to remove
     */
    public void removePlayer(UUID playerUuid) {
        cooldowns.remove(playerUuid);
        activeWarmups.remove(playerUuid);
    }

    /**
     * Get all UUIDs of players with active warmups.
     */
    public java.util.Set<UUID> getActiveWarmupUUIDs() {
        // Returns a copy, so callers can cancel or remove warmups while iterating without touching
        // the live key set.
        return new java.util.HashSet<>(activeWarmups.keySet());
    }

    /**
     * Data class for warmup info
     */
    public static class WarmupData {
        private final PlayerRef playerRef;
        private final World targetWorld;
        private final Vector3d targetPosition;
        private final Vector3d startPosition;
        /**
         * Set from the clock in the constructor, so elapsed time counts from when the data is
         * created rather than when it is stored.
         */
        private final long startTime;
        private final long warmupDuration;
        private final boolean movementAllowed;
        private final Rotation3f rotation;
        /**
         * Only stored and returned here; this class never applies it to the cooldown map.
         */
        private final long cooldownDuration;

        public WarmupData(PlayerRef playerRef, World targetWorld, Vector3d targetPosition,
                Vector3d startPosition, long warmupDuration, boolean movementAllowed,
                Rotation3f rotation, long cooldownDuration) {
            this.playerRef = playerRef;
            this.targetWorld = targetWorld;
            this.targetPosition = targetPosition;
            this.startPosition = startPosition;
            this.startTime = System.currentTimeMillis();
            this.warmupDuration = warmupDuration;
            this.movementAllowed = movementAllowed;
            this.rotation = rotation;
            this.cooldownDuration = cooldownDuration;
        }

        public PlayerRef getPlayerRef() {
            return playerRef;
        }

        public World getTargetWorld() {
            return targetWorld;
        }

        public Vector3d getTargetPosition() {
            return targetPosition;
        }

        public Vector3d getStartPosition() {
            return startPosition;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getWarmupDuration() {
            return warmupDuration;
        }

        public boolean isMovementAllowed() {
            return movementAllowed;
        }

        public Rotation3f getRotation() {
            return rotation;
        }

        public long getCooldownDuration() {
            return cooldownDuration;
        }

        /**
         * Get remaining warmup time in milliseconds.
         */
        public long getRemainingTime() {
            // Example: a 5000 ms warmup created at T and queried at T+2000 returns 3000; from
            // T+5000 on it stays 0.
            long elapsed = System.currentTimeMillis() - startTime;
            return Math.max(0, warmupDuration - elapsed);
        }

        /**
         * Check if warmup has completed.
         */
        public boolean isComplete() {
            // Uses >=, so completion coincides with getRemainingTime reaching 0, and a duration of
            // 0 or less is complete as soon as the data exists.
            return System.currentTimeMillis() - startTime >= warmupDuration;
        }
    }
}
