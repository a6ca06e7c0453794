// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.MovementSettings): a player's live movement values.
package com.hypixel.hytale.protocol;

public class MovementSettings {

    public FlyMode fly = FlyMode.Disabled;
    public float baseSpeed;
    public float jumpForce;
    public float horizontalFlySpeed;
    public float verticalFlySpeed;

    @Override
    public String toString() {
        return "fly=" + fly + " baseSpeed=" + baseSpeed + " jumpForce=" + jumpForce
                + " horizontalFlySpeed=" + horizontalFlySpeed + " verticalFlySpeed=" + verticalFlySpeed;
    }
}
