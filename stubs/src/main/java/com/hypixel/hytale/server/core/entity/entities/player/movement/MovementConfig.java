// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig): default movement values of players.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

public class MovementConfig {

    public static final MovementConfig DEFAULT_MOVEMENT = new MovementConfig(5.5f, 11.8f, 10.0f, 10.0f);

    private final float baseSpeed;
    private final float jumpForce;
    private final float horizontalFlySpeed;
    private final float verticalFlySpeed;

    private MovementConfig(float baseSpeed, float jumpForce, float horizontalFlySpeed, float verticalFlySpeed) {
        this.baseSpeed = baseSpeed;
        this.jumpForce = jumpForce;
        this.horizontalFlySpeed = horizontalFlySpeed;
        this.verticalFlySpeed = verticalFlySpeed;
    }

    public float getBaseSpeed() {
        return baseSpeed;
    }

    public float getJumpForce() {
        return jumpForce;
    }

    public float getHorizontalFlySpeed() {
        return horizontalFlySpeed;
    }

    public float getVerticalFlySpeed() {
        return verticalFlySpeed;
    }
}
