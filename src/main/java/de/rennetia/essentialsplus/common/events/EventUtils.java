/*
 * Builds and fires the plugin's teleport, move and death events on the server event bus. Every
 * teleport overload ends in the nine-argument static form. The Ref-based entry point reads the
 * player's current transform to get the origin, while the other overloads take the origin from the
 * caller. Overloads without a back-location type pass TELEPORT. Each dispatching method builds its
 * event only when the bus reports a listener for that event class.
 */
package de.rennetia.essentialsplus.common.events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class EventUtils {
    /**
     * Passes TELEPORT as the back-location type; use the five-argument overload to record a
     * different type.
     */
    public static void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, Teleport teleportTo) {
        EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleportTo, BackManager.BackLocationType.TELEPORT);
    }

    public static void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, Teleport teleportTo, @Nonnull BackManager.BackLocationType teleportType) {
        // The origin comes from the entity's TransformComponent; if the component is missing, the
        // player gets a translated error message and no event fires.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // The origin world is resolved through the Universe from the player's world UUID, not from
        // the store passed in.
        World world = Universe.get().getWorld(playerRef.getWorldUuid());
        // The copy constructor snapshots the position, so later movement of the transform does not
        // change the from-position carried by the event.
        Vector3d fromPosition = new Vector3d(transform.getPosition());
        // Rotation values travel through the event's velocity parameters.
        Rotation3f fromVelocity= new Rotation3f(transform.getRotation());

        // The destination world, position and rotation are all read from the Teleport target.
        EventUtils.executePlayerTeleportEvent(store, playerRef, world, teleportTo.getWorld(), fromPosition, teleportTo.getPosition(), fromVelocity, teleportTo.getRotation(), teleportType);
    }

    /**
     * Package-private convenience that passes TELEPORT as the back-location type.
     */
    static void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, World toWorld, Vector3d fromPosition, Vector3d toPosition, Rotation3f fromVelocity, Rotation3f toVelocity) {
        EventUtils.executePlayerTeleportEvent(store, playerRef, fromWorld, toWorld, fromPosition, toPosition, fromVelocity, toVelocity, BackManager.BackLocationType.TELEPORT);
    }

    /**
     * All teleport overloads dispatch here; the event object is constructed only when a listener
     * is registered for PlayerTeleportEvent.
     */
    static void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, World toWorld, Vector3d fromPosition, Vector3d toPosition, Rotation3f fromVelocity, Rotation3f toVelocity, @Nonnull BackManager.BackLocationType teleportType) {
        final IEventDispatcher<PlayerTeleportEvent, PlayerTeleportEvent> dispatchFor = HytaleServer.get().getEventBus().dispatchFor(PlayerTeleportEvent.class);
        if (dispatchFor.hasListener()) {
            dispatchFor.dispatch(new PlayerTeleportEvent(store, playerRef, fromWorld, toWorld, fromPosition, toPosition, fromVelocity, toVelocity, teleportType));
        }
    }

    /**
     * Called by PlayerPositionTracker once a player has moved past its threshold; move events
     * carry no rotation and no back-location type.
     */
    static void executePlayerMoveEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, World toWorld, Vector3d fromPosition, Vector3d toPosition) {
        final IEventDispatcher<PlayerMoveEvent, PlayerMoveEvent> dispatchFor = HytaleServer.get().getEventBus().dispatchFor(PlayerMoveEvent.class);
        if (dispatchFor.hasListener()) {
            dispatchFor.dispatch(new PlayerMoveEvent(store, playerRef, fromWorld, toWorld, fromPosition, toPosition));
        }
    }

    /**
     * Uses the same listener check as the other events, so a death with no listener only costs the
     * dispatcher lookup.
     */
    public static void executePlayerDeathEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, @Nonnull World world, @Nonnull Vector3d deathPosition, @Nonnull DeathComponent deathComponent) {
        final IEventDispatcher<PlayerDeathEvent, PlayerDeathEvent> dispatchFor = HytaleServer.get().getEventBus().dispatchFor(PlayerDeathEvent.class);
        if (dispatchFor.hasListener()) {
            dispatchFor.dispatch(new PlayerDeathEvent(store, playerRef, world, deathPosition, deathComponent));
        }
    }

    /**
     * These two are instance methods, so unlike the rest they need an EventUtils object; the
     * caller supplies the origin directly instead of having it read from a transform.
     */
    void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, Vector3d fromPosition, Rotation3f fromVelocity, Teleport teleportTo) {
        EventUtils.executePlayerTeleportEvent(store, playerRef, fromWorld, teleportTo.getWorld(), fromPosition, teleportTo.getPosition(), fromVelocity, teleportTo.getRotation(), BackManager.BackLocationType.TELEPORT);
    }

    /**
     * Same as the overload above, but forwards the caller's back-location type instead of
     * TELEPORT.
     */
    void executePlayerTeleportEvent(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef, World fromWorld, Vector3d fromPosition, Rotation3f fromVelocity, Teleport teleportTo, @Nonnull BackManager.BackLocationType teleportType) {
        EventUtils.executePlayerTeleportEvent(store, playerRef, fromWorld, teleportTo.getWorld(), fromPosition, teleportTo.getPosition(), fromVelocity, teleportTo.getRotation(), teleportType);
    }
}
