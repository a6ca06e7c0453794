// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS marker component, the entity takes no damage.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Invulnerable {
    public static final Invulnerable INSTANCE = new Invulnerable();
    private static final ComponentType<EntityStore, Invulnerable> TYPE = new ComponentType<>(Invulnerable.class);

    private Invulnerable() {
    }

    public static ComponentType<EntityStore, Invulnerable> getComponentType() {
        return TYPE;
    }
}
