// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.player.SetMovementStates): forces a client's movement state.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.ToClientPacket;

public class SetMovementStates implements ToClientPacket {

    public final SavedMovementStates states;

    public SetMovementStates(SavedMovementStates states) {
        this.states = states;
    }
}
