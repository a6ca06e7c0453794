// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.MovementStates): a player's current movement state.
package com.hypixel.hytale.protocol;

public class MovementStates {

    public boolean flying;
    public boolean sleeping;
}
