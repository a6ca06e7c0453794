// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, a teleport request the host carries out.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>(Teleport.class);
    private final World world;
    private final Vector3d position;
    private final Rotation3f rotation;
    private final Rotation3f headRotation;

    // Body rotation exactly as given.
    public Teleport(World world, Vector3d position, Rotation3f rotation) {
        this(world, position, rotation, null);
    }

    private Teleport(World world, Vector3d position, Rotation3f rotation, Rotation3f headRotation) {
        this.world = world;
        this.position = position;
        this.rotation = rotation;
        this.headRotation = headRotation;
    }

    // Upright body turned to the rotation's yaw; the head looks along the rotation. A null world is the current one.
    public static Teleport createForPlayer(World world, Vector3d position, Rotation3f rotation) {
        return new Teleport(world, position, new Rotation3f(0, rotation.y, 0), rotation.clone());
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public World getWorld() {
        return world;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public Rotation3f getHeadRotation() {
        return headRotation;
    }
}
