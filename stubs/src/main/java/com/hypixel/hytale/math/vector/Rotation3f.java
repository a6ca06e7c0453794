// Stand-in for the Hytale server API (com.hypixel.hytale…): rotation, x = pitch, y = yaw, z = roll.
package com.hypixel.hytale.math.vector;

public class Rotation3f implements Cloneable {
    public float x;
    public float y;
    public float z;

    public Rotation3f() {
    }

    public Rotation3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Rotation3f(Rotation3f other) {
        this(other.x, other.y, other.z);
    }

    @Override
    public Rotation3f clone() {
        return new Rotation3f(this);
    }

    @Override
    public String toString() {
        return "Rotation3f{" + x + ", " + y + ", " + z + "}";
    }
}
