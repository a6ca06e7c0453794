// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS marker component, the player spectates.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Spectating {
    private static final ComponentType<EntityStore, Spectating> TYPE = new ComponentType<>(Spectating.class);

    public static ComponentType<EntityStore, Spectating> getComponentType() {
        return TYPE;
    }
}
