// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList): removes players from a client's tab list.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.ToClientPacket;

import java.util.UUID;

public class RemoveFromServerPlayerList implements ToClientPacket {

    public final UUID[] uuids;

    public RemoveFromServerPlayerList(UUID[] uuids) {
        this.uuids = uuids;
    }
}
