// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.SavedMovementStates): movement state forced on a client.
package com.hypixel.hytale.protocol;

public class SavedMovementStates {

    public final boolean flying;

    public SavedMovementStates(boolean flying) {
        this.flying = flying;
    }
}
