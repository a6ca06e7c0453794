/*
 * Carries the details of a player's death as an event: the entity store, the player reference, the
 * world, the position and the death component. All five are fixed at construction and only read
 * back afterwards. getDeathCause and toString derive the cause id from the stored death component
 * on each call, so there is no separate cause field to keep in sync.
 */
package de.rennetia.essentialsplus.common.events;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Immutable event for player death notifications.
 * Contains information about where the player died.
 */
public class PlayerDeathEvent implements IEvent<Void> {

    private final Store<EntityStore> store;
    private final PlayerRef playerRef;
    private final World world;
    private final Vector3d deathPosition;
    private final DeathComponent deathComponent;

    public PlayerDeathEvent(@Nonnull Store<EntityStore> store,
                            @Nonnull PlayerRef playerRef,
                            @Nonnull World world,
                            @Nonnull Vector3d deathPosition,
                            @Nonnull DeathComponent deathComponent) {
        this.store = store;
        this.playerRef = playerRef;
        this.world = world;
        this.deathPosition = deathPosition;
        this.deathComponent = deathComponent;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    @Nonnull
    public Vector3d getDeathPosition() {
        return deathPosition;
    }

    @Nonnull
    public DeathComponent getDeathComponent() {
        return deathComponent;
    }

    @Nullable
    public String getDeathCause() {
        // Asks the death component for its cause on each call. With no recorded cause this returns
        // null instead of throwing; otherwise it returns the cause's id, so a death without a
        // cause prints deathCause=null in toString.
        return this.deathComponent.getDeathCause() == null ? null : this.deathComponent.getDeathCause().getId();
    }

    @Override
    public String toString() {
        // Leaves out the store and the raw death component, and shows the cause id from
        // getDeathCause in their place.
        return "PlayerDeathEvent{" +
                "playerRef=" + playerRef +
                ", world=" + world +
                ", deathPosition=" + deathPosition +
                ", deathCause=" + getDeathCause() +
                '}';
    }
}
