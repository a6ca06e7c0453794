/*
 * Describes a player teleport from a source world, position and rotation to a destination, tagged
 * with the BackManager location type for the kind of teleport. The source side, store, player and
 * type are final. The destination world, position and rotation each have a setter, so code that
 * reads the event after listeners have run sees the destination as last set. The class itself
 * neither performs the teleport nor checks any of its values.
 */
package de.rennetia.essentialsplus.common.events;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class PlayerTeleportEvent implements IEvent<Void> {
    private final Store<EntityStore> store;
    private final PlayerRef playerRef;
    private final World fromWorld;
    private final Vector3d fromPosition;
    /**
     * Typed Rotation3f, like toVelocity; the getters and setters keep the Velocity naming.
     */
    private final Rotation3f fromVelocity;
    private final BackManager.BackLocationType teleportType;
    /**
     * Not final, so setToWorld can replace it; the same holds for toPosition and toVelocity.
     */
    private World toWorld;
    private Vector3d toPosition;
    private Rotation3f toVelocity;

    /**
     * Arguments arrive as worlds, then positions, then rotations, each pair giving the source
     * before the destination. All are stored as given without null checks; only store, playerRef
     * and teleportType carry non-null annotations.
     */
    public PlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, World toWorld, Vector3d fromPosition, Vector3d toPosition, Rotation3f fromVelocity, Rotation3f toVelocity, @Nonnull BackManager.BackLocationType teleportType) {
        this.store = store;
        this.playerRef = playerRef;
        this.fromWorld = fromWorld;
        this.toWorld = toWorld;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
        this.fromVelocity = fromVelocity;
        this.toVelocity = toVelocity;
        this.teleportType = teleportType;
    }

    public Store<EntityStore> getHolder() {
        return this.store;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public World getFromWorld() {
        return fromWorld;
    }

    public Vector3d getFromPosition() {
        return fromPosition;
    }

    public Rotation3f getFromVelocity() {
        return fromVelocity;
    }

    public World getToWorld() {
        return toWorld;
    }

    public void setToWorld(World toWorld) {
        this.toWorld = toWorld;
    }

    public Vector3d getToPosition() {
        return toPosition;
    }

    public void setToPosition(Vector3d toPosition) {
        this.toPosition = toPosition;
    }

    public Rotation3f getToVelocity() {
        return toVelocity;
    }

    public void setToVelocity(Rotation3f toVelocity) {
        this.toVelocity = toVelocity;
    }

    @Nonnull
    public BackManager.BackLocationType getTeleportType() {
        return this.teleportType;
    }

    @Override
    public String toString() {
        // Prints the destination fields' current values, so a string taken after a setter call
        // shows the changed destination rather than the one passed to the constructor.
        return "PlayerTeleportEvent{" +
                "store=" + store +
                ", playerRef=" + playerRef +
                ", fromWorld=" + fromWorld +
                ", fromPosition=" + fromPosition +
                ", fromVelocity=" + fromVelocity +
                ", toWorld=" + toWorld +
                ", toPosition=" + toPosition +
                ", toVelocity=" + toVelocity +
                ", teleportType=" + teleportType +
                '}';
    }
}
