/*
 * Keeps the UUIDs of players currently in free camera mode in one static list that both freecam
 * commands share, reading it to pick the toggle direction and updating it afterwards.
 */
package de.rennetia.essentialsplus.features.player.status.freecam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FreecamListener {

    private static final List<UUID> playersInFreecam = new ArrayList<>();

    public static List<UUID> getPlayersInFreecam() {
        return playersInFreecam;
    }

    public static boolean isInFreecam(UUID playerUuid) {
        return playersInFreecam.contains(playerUuid);
    }

    public static void addToFreecam(UUID playerUuid) {
        // The contains check keeps each UUID listed at most once, so a single remove call fully
        // clears it.
        if (!isInFreecam(playerUuid)) {
            playersInFreecam.add(playerUuid);
        }
    }

    public static void removeFromFreecam(UUID playerUuid) {
        playersInFreecam.remove(playerUuid);
    }
}
