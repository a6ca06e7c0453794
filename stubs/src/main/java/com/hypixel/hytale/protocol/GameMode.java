// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.GameMode): a player's game mode.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure,
    Creative
}
