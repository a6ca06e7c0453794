package de.rennetia.essentialsplus.features.communication.mute;

import java.util.HashMap;
import java.util.UUID;

/**
 * Manages muted players and their mute duration.
 */
public class MutesManager {
    private static final HashMap<UUID, Long> mutedPlayers = new HashMap<>();

    /**
     * Mutes a player for a specific duration.
     *
     * @param playerUUID     UUID of the player to mute.
     * @param durationMillis Duration of the mute in milliseconds.
     */
    public static void mutePlayer(UUID playerUUID, long durationMillis) {
        if (durationMillis == 0) {
            // For permanent mutes, store a special value
            mutedPlayers.put(playerUUID, -1L);
        } else {
            long unmuteTime = System.currentTimeMillis() + durationMillis;
            mutedPlayers.put(playerUUID, unmuteTime);
        }
    }

    /**
     * Unmutes a player.
     *
     * @param playerUUID UUID of the player to unmute.
     * @return True if the player was muted and has been unmuted, false otherwise.
     */
    public static boolean unmutePlayer(UUID playerUUID) {
        return mutedPlayers.remove(playerUUID) != null;
    }

    /**
     * Checks if a player is muted.
     *
     * @param playerUUID UUID of the player to check.
     * @return True if the player is muted, false otherwise.
     */
    public static boolean isMuted(UUID playerUUID) {
        if (!mutedPlayers.containsKey(playerUUID)) {
            return false;
        }

        long unmuteTime = mutedPlayers.get(playerUUID);
        // -1 means permanently muted
        if (unmuteTime == -1) {
            return true;
        }

        // Check if mute has expired
        if (System.currentTimeMillis() >= unmuteTime) {
            // Mute has expired, so remove the player from muted players
            mutedPlayers.remove(playerUUID);
            return false;
        }

        return true;
    }

    /**
     * Gets the remaining mute time for a player in milliseconds.
     *
     * @param playerUUID UUID of the player to check.
     * @return Remaining mute time in milliseconds, -1 for permanent mute, 0 if not muted.
     */
    public static long getRemainingMuteTime(UUID playerUUID) {
        if (!mutedPlayers.containsKey(playerUUID)) {
            return 0;
        }

        long unmuteTime = mutedPlayers.get(playerUUID);
        // -1 means permanently muted
        if (unmuteTime == -1) {
            return -1;
        }

        long remaining = unmuteTime - System.currentTimeMillis();
        if (remaining <= 0) {
            // Mute has expired, so remove the player from muted players
            mutedPlayers.remove(playerUUID);
            return 0;
        }

        return remaining;
    }

    /**
     * Gets all muted players.
     *
     * @return HashMap of muted players (UUID to unmute time).
     */
    public static HashMap<UUID, Long> getMutedPlayers() {
        // Remove expired mutes
        mutedPlayers.entrySet().removeIf(entry -> {
            long unmuteTime = entry.getValue();
            return unmuteTime != -1 && System.currentTimeMillis() >= unmuteTime;
        });

        return new HashMap<>(mutedPlayers);
    }

    /**
     * Clears all mutes.
     */
    public static void clearAllMutes() {
        mutedPlayers.clear();
    }

    /**
     * Gets the number of currently muted players.
     *
     * @return Number of muted players.
     */
    public static int getMutedPlayerCount() {
        // Remove expired mutes first
        mutedPlayers.entrySet().removeIf(entry -> {
            long unmuteTime = entry.getValue();
            return unmuteTime != -1 && System.currentTimeMillis() >= unmuteTime;
        });

        return mutedPlayers.size();
    }
}
