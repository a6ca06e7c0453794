// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent): pre-login; cancelling refuses the connection with the reason.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.UUID;

public class PlayerSetupConnectEvent implements IEvent<Void> {

    private final PacketHandler packetHandler;
    private final String username;
    private final UUID uuid;
    private Message reason;
    private boolean cancelled;

    public PlayerSetupConnectEvent(PacketHandler packetHandler, String username, UUID uuid) {
        this.packetHandler = packetHandler;
        this.username = username;
        this.uuid = uuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Message getReason() {
        return reason;
    }

    public void setReason(Message reason) {
        this.reason = reason;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
