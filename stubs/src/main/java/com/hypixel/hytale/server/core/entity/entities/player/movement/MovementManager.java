// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager): player component with the live movement settings.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import standin.Output;

public class MovementManager {

    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>(MovementManager.class);

    private final MovementSettings settings = new MovementSettings();

    // Starts from MovementConfig.DEFAULT_MOVEMENT, flying not allowed.
    public MovementManager() {
        MovementConfig defaults = MovementConfig.DEFAULT_MOVEMENT;
        settings.baseSpeed = defaults.getBaseSpeed();
        settings.jumpForce = defaults.getJumpForce();
        settings.horizontalFlySpeed = defaults.getHorizontalFlySpeed();
        settings.verticalFlySpeed = defaults.getVerticalFlySpeed();
    }

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    // Sends the settings to the client: printed to the player here.
    public void update(PacketHandler packetHandler) {
        Output.print(packetHandler.getUsername(), "movement " + settings);
    }
}
