/*
 * Describes a player's change of position from a source world and position to a destination,
 * together with the entity store and the player reference. Everything except the cancelled flag is
 * fixed at construction. The flag starts false and any holder of the event can flip it through
 * setCancelled. Nothing in this class reads the flag, so the effect of cancelling depends on the
 * code that fires the event and checks it.
 */
package de.rennetia.essentialsplus.common.events;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Event fired when a player changes position.
 * Similar to {@link PlayerTeleportEvent} but fired on any position change, not just teleports.
 */
public class PlayerMoveEvent implements IEvent<Void> {
    private final Store<EntityStore> store;
    private final PlayerRef playerRef;
    private final World fromWorld;
    private final Vector3d fromPosition;
    private final World toWorld;
    private final Vector3d toPosition;
    private boolean cancelled;

    /**
     * Parameters arrive as fromWorld, toWorld, fromPosition, toPosition, which is not the field
     * order. The two worlds share a type and so do the two positions, so swapping them still
     * compiles. Only store and playerRef are marked non-null.
     */
    public PlayerMoveEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, World toWorld, Vector3d fromPosition, Vector3d toPosition) {
        this.store = store;
        this.playerRef = playerRef;
        this.fromWorld = fromWorld;
        this.toWorld = toWorld;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
        this.cancelled = false;
    }

    /**
     * Returns the entity store under the name getHolder.
     */
    public Store<EntityStore> getHolder() {
        return store;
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

    public World getToWorld() {
        return toWorld;
    }

    public Vector3d getToPosition() {
        return toPosition;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public String toString() {
        // The cancelled flag is not part of this string, so two events differing only in that flag
        // print the same.
        return "PlayerMoveEvent{" +
                "store=" + store +
                ", playerRef=" + playerRef +
                ", fromWorld=" + fromWorld +
                ", fromPosition=" + fromPosition +
                ", toWorld=" + toWorld +
                ", toPosition=" + toPosition +
                '}';
    }
}
