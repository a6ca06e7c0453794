// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component present while the entity is dead.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>(DeathComponent.class);
    private final DamageCause deathCause;

    public DeathComponent(DamageCause deathCause) {
        this.deathCause = deathCause;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    public DamageCause getDeathCause() {
        return deathCause;
    }
}
