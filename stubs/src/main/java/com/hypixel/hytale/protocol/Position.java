// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.Position): a position in packets.
package com.hypixel.hytale.protocol;

public class Position {

    public final double x;
    public final double y;
    public final double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
