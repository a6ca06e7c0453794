// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, lives left (hardcore).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerLives {
    private static final ComponentType<EntityStore, PlayerLives> TYPE = new ComponentType<>(PlayerLives.class);
    private final int remaining;

    public PlayerLives(int remaining) {
        this.remaining = remaining;
    }

    public static ComponentType<EntityStore, PlayerLives> getComponentType() {
        return TYPE;
    }

    public int getRemaining() {
        return remaining;
    }
}
