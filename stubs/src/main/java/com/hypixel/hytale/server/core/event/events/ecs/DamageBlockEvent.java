// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS event raised on the player before it damages (mines) a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class DamageBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    public DamageBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
