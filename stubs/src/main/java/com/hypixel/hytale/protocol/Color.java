// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.Color): an RGB colour in packets.
package com.hypixel.hytale.protocol;

public class Color {

    public final byte red;
    public final byte green;
    public final byte blue;

    public Color(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public String toString() {
        return "Color(" + (red & 0xFF) + ", " + (green & 0xFF) + ", " + (blue & 0xFF) + ")";
    }
}
