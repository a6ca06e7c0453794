// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.WorldMapTracker): a player's
// world map; players the filter accepts are hidden from it.
package com.hypixel.hytale.server.core.entity.entities.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Predicate;

public class WorldMapTracker {
    private volatile Predicate<PlayerRef> playerMapFilter = playerRef -> false;

    public void setPlayerMapFilter(Predicate<PlayerRef> filter) {
        this.playerMapFilter = filter;
    }

    // Stand-in internal.
    public Predicate<PlayerRef> getPlayerMapFilter() {
        return playerMapFilter;
    }
}
