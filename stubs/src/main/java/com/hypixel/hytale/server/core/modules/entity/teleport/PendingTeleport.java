// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, a teleport the host itself has pending.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PendingTeleport {
    private static final ComponentType<EntityStore, PendingTeleport> TYPE = new ComponentType<>(PendingTeleport.class);

    public static ComponentType<EntityStore, PendingTeleport> getComponentType() {
        return TYPE;
    }
}
