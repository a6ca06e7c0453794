// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent): a player connected, before joining a world.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerConnectEvent implements IEvent<Void> {

    private final PlayerRef playerRef;

    public PlayerConnectEvent(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
