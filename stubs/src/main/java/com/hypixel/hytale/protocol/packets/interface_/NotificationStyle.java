// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.NotificationStyle): look of a notification.
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default,
    Important
}
