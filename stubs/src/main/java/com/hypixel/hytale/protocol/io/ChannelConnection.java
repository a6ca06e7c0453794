// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.io.ChannelConnection): a client connection; its remote address is the player's IP.
package com.hypixel.hytale.protocol.io;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ChannelConnection {

    private final InetSocketAddress remoteAddress;

    public ChannelConnection(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress remoteAddress() {
        return remoteAddress;
    }
}
