// Stand-in for the Hytale server API (com.hypixel.hytale…): why an entity leaves a store.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE,
    UNLOAD
}
