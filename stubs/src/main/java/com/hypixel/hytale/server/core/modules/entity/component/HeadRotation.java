// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, where the entity looks.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class HeadRotation {
    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>(HeadRotation.class);
    private volatile Rotation3f rotation;

    public HeadRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    // Internal.
    public void setRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }
}
