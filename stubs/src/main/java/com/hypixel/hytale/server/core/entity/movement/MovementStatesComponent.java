// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent): player component with the current movement state.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementStatesComponent {

    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>(MovementStatesComponent.class);

    private final MovementStates movementStates = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    public MovementStates getMovementStates() {
        return movementStates;
    }
}
