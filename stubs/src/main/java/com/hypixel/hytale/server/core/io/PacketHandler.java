// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.io.PacketHandler): one player's connection; packets and kicks are printed.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.ChannelConnection;
import com.hypixel.hytale.server.core.Message;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

import standin.Output;

public class PacketHandler {

    // Internal: set by the console server; removes the player once its connection is closed.
    public static volatile Consumer<PacketHandler> onDisconnect = handler -> { };

    private final String username;
    private final ChannelConnection channel;
    private volatile boolean connected = true;

    public PacketHandler(String username, InetSocketAddress remoteAddress) {
        this.username = username;
        this.channel = new ChannelConnection(remoteAddress);
    }

    public ChannelConnection getChannel() {
        return channel;
    }

    public void write(ToClientPacket packet) {
        send(packet);
    }

    public void writeNoCache(ToClientPacket packet) {
        send(packet);
    }

    public void disconnect(Message reason) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        Output.print(username, "disconnected: " + (reason == null ? "" : reason.getPlainText()));
        onDisconnect.accept(this);
    }

    // Internal.
    public String getUsername() {
        return username;
    }

    // Internal.
    public boolean isConnected() {
        return connected;
    }

    private void send(ToClientPacket packet) {
        if (connected) {
            Output.print(username, "packet " + packet.getClass().getSimpleName());
        }
    }
}
