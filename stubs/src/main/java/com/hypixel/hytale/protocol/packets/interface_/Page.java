// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.Page): built-in client pages.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    Bench
}
