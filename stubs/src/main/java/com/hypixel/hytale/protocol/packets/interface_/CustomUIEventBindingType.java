// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType): which UI element event a binding listens to.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
