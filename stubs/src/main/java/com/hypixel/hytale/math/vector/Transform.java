// Stand-in for the Hytale server API (com.hypixel.hytale…): position plus rotation.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public class Transform implements Cloneable {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    @Override
    public Transform clone() {
        return new Transform(new Vector3d(position), rotation.clone());
    }

    @Override
    public String toString() {
        return "Transform{" + position + ", " + rotation + "}";
    }
}
