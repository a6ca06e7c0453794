// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime): how a custom UI page may be closed.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
