// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent): a player quit.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerDisconnectEvent implements IEvent<Void> {

    private final PlayerRef playerRef;

    public PlayerDisconnectEvent(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
