// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent): a player enters a world; carries the join broadcast.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

public class AddPlayerToWorldEvent implements IEvent<Void> {

    private final PlayerRef playerRef;
    private final World world;
    private Message joinMessage;
    private boolean broadcastJoinMessage = true;

    // joinMessage may be null (nothing to broadcast, e.g. on a world change).
    public AddPlayerToWorldEvent(PlayerRef playerRef, World world, Message joinMessage) {
        this.playerRef = playerRef;
        this.world = world;
        this.joinMessage = joinMessage;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public World getWorld() {
        return world;
    }

    public Message getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(Message message) {
        this.joinMessage = message;
    }

    public boolean shouldBroadcastJoinMessage() {
        return broadcastJoinMessage;
    }

    public void setBroadcastJoinMessage(boolean broadcast) {
        this.broadcastJoinMessage = broadcast;
    }
}
