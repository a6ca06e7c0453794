/*
 * Immutable holder for a pending teleport: the target world, target position, start position and
 * rotation. The fields keep the exact Vector3d instances passed in, and the getters return them
 * unchanged. JOML vectors are mutable, so any change the caller makes to those vectors later is
 * visible through this object.
 */
package de.rennetia.essentialsplus.common.interceptions;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class TeleportWarmupAction {
    private final World targetWorld;
    private final Vector3d targetPosition;
    private final Vector3d startPosition;
    private final Rotation3f rotation;

    public TeleportWarmupAction(@Nonnull World targetWorld, @Nonnull Vector3d targetPosition,
                                @Nonnull Vector3d startPosition, @Nonnull Rotation3f rotation) {
        this.targetWorld = targetWorld;
        this.targetPosition = targetPosition;
        this.startPosition = startPosition;
        this.rotation = rotation;
    }

    @Nonnull
    public World getTargetWorld() {
        return targetWorld;
    }

    @Nonnull
    public Vector3d getTargetPosition() {
        return targetPosition;
    }

    @Nonnull
    public Vector3d getStartPosition() {
        return startPosition;
    }

    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }
}
