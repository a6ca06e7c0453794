// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.AddToServerPlayerList): adds entries to a client's tab list.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.ToClientPacket;

public class AddToServerPlayerList implements ToClientPacket {

    public final ServerPlayerListPlayer[] players;

    public AddToServerPlayerList(ServerPlayerListPlayer[] players) {
        this.players = players;
    }
}
