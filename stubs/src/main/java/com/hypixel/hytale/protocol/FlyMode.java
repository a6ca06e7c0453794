// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.FlyMode): whether a player may fly.
package com.hypixel.hytale.protocol;

public enum FlyMode {
    Allowed,
    Disabled
}
