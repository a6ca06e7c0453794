/*
 * Keeps the UUIDs of players in moonwalk mode in one static list that every caller shares; each
 * lookup and removal scans that list.
 */
package de.rennetia.essentialsplus.features.player.moonwalk.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MoonwalkListener {

    private static final List<UUID> playersInMoonwalk = new ArrayList<>();

    /**
     * Returns the live list itself, so any change made through it alters the shared state.
     */
    public static List<UUID> getPlayersInMoonwalk() {
        return playersInMoonwalk;
    }

    public static boolean isInMoonwalk(UUID playerUuid) {
        return playersInMoonwalk.contains(playerUuid);
    }

    public static void addToMoonwalk(UUID playerUuid) {
        // The membership check keeps each UUID at most once, which lets a single remove call clear
        // it.
        if (!isInMoonwalk(playerUuid)) {
            playersInMoonwalk.add(playerUuid);
        }
    }

    public static void removeFromMoonwalk(UUID playerUuid) {
        playersInMoonwalk.remove(playerUuid);
    }
}
