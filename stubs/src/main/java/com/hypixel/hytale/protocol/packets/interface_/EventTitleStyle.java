// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle): look of an event title.
package com.hypixel.hytale.protocol.packets.interface_;

public enum EventTitleStyle {
    Default,
    Major
}
