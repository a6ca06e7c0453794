// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, the entity's body position and rotation.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class);
    private volatile Transform transform;

    public TransformComponent(Transform transform) {
        this.transform = transform;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Transform getTransform() {
        return transform;
    }

    public Vector3d getPosition() {
        return transform.getPosition();
    }

    public Rotation3f getRotation() {
        return transform.getRotation();
    }

    // Internal.
    public void setTransform(Transform transform) {
        this.transform = transform;
    }
}
