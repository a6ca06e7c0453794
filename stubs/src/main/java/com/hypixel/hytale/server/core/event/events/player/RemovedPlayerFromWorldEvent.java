// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.RemovedPlayerFromWorldEvent): a player left a world; carries the leave broadcast.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

public class RemovedPlayerFromWorldEvent implements IEvent<Void> {

    private final PlayerRef playerRef;
    private final World world;
    private Message leaveMessage;
    private boolean broadcastLeaveMessage = true;

    // leaveMessage may be null (nothing to broadcast).
    public RemovedPlayerFromWorldEvent(PlayerRef playerRef, World world, Message leaveMessage) {
        this.playerRef = playerRef;
        this.world = world;
        this.leaveMessage = leaveMessage;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public World getWorld() {
        return world;
    }

    public Message getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(Message message) {
        this.leaveMessage = message;
    }

    public boolean shouldBroadcastLeaveMessage() {
        return broadcastLeaveMessage;
    }

    public void setBroadcastLeaveMessage(boolean broadcast) {
        this.broadcastLeaveMessage = broadcast;
    }
}
