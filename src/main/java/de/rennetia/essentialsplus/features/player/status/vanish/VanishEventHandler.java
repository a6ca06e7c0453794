/*
 * Keeps vanished players hidden from players who join, and clears a player's vanish state when
 * they disconnect. onPlayerReady queues a task on the joining player's world thread that installs
 * a world-map filter backed by VanishManager and sends tab-list removal packets. If the joining
 * player is vanished, it queues one more task on every world so that each world's players drop
 * that player from their lists. onPlayerLeave removes the leaving player from VanishManager, so
 * vanish does not carry over to the next join.
 */
package de.rennetia.essentialsplus.features.player.status.vanish;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Handles player events for the vanish feature.
 */
public class VanishEventHandler {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Any failure is caught and logged here, so an exception never propagates out of the event
     * callback.
     */
    public static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        try {
            Ref<EntityStore> ref = event.getPlayerRef();

            World world = event.getPlayer().getWorld();

            // Without a world there is no thread to run on, so the joining player gets no filter
            // and no tab-list sync.
            if (world == null)
                return;

            // Components are read inside the task because the store belongs to the world thread;
            // the ready event only supplies the reference.
            world.execute(() -> {
                try {
                    PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());

                    // If the player has no PlayerRef component or the reference has become invalid
                    // by the time the task runs, nothing is done.
                    if (playerRef == null || !ref.isValid())
                        return;

                    String playerName = playerRef.getUsername();
                    VanishManager vanishManager = VanishManager.getInstance();

                    // Install a world-map filter so vanished players are not shown on this
                    // player's map; the vanish manager is queried for each marker.
                    Player playerComponent = ref.getStore().getComponent(ref, Player.getComponentType());
                    if (playerComponent != null) {
                        // The predicate looks up the singleton on every call, so players who
                        // vanish or reappear later are filtered correctly without reinstalling the
                        // filter.
                        playerComponent.getWorldMapTracker()
                            .setPlayerMapFilter(pr -> VanishManager.getInstance().isVanished(pr.getUuid()));
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [VanishEventHandler.onPlayerReady] [" + playerName + "] Installed world-map vanish filter");
                    }

                    // Bring the TAB lists in line with the current vanish state for the joining player.
                    if (vanishManager.hasAnyVanished()) {
                        // Example: if the vanished set is {A, B} and the joining player is A, the
                        // joiner is sent a removal for B only, so a vanished player still sees
                        // themselves.
                        UUID self = playerRef.getUuid();

                        // Hide every vanished player in this player's own tab list.
                        UUID[] vanishedToHide = vanishManager.getVanishedPlayers().stream()
                            .filter(uuid -> !uuid.equals(self))
                            .toArray(UUID[]::new);
                        if (vanishedToHide.length > 0) {
                            // When the joining player is the only vanished player the array is
                            // empty, and no packet is sent.
                            playerRef.getPacketHandler().writeNoCache(new RemoveFromServerPlayerList(vanishedToHide));
                            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [VanishEventHandler.onPlayerReady] [" + playerName + "] Hid " + vanishedToHide.length + " vanished players from TAB list");
                        }

                        // If the joining player is vanished, remove them from everyone else's tab list.
                        if (vanishManager.isVanished(self)) {
                            // A single packet object is built once and sent to every other player.
                            RemoveFromServerPlayerList removeSelf = new RemoveFromServerPlayerList(new UUID[]{ self });
                            
                            // Each world's players are iterated inside that world's own task,
                            // including the joiner's world; the joiner is skipped by UUID.
                            for (World otherWorld : Universe.get().getWorlds().values()) {
                                otherWorld.execute(() -> {
                                    for (PlayerRef other : otherWorld.getPlayerRefs()) {
                                        if (!other.getUuid().equals(self))
                                            other.getPacketHandler().writeNoCache(removeSelf);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ex1) {
                    // The outer catch does not cover code that runs later on the world thread, so
                    // failures in the queued task are logged here instead.
                    LOGGER.at(Level.SEVERE).withCause(ex1).log("[EssentialsPlus] [VanishEventHandler.onPlayerReady] EXCEPTION (world thread): " + ex1.getMessage());
                }
            });
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [VanishEventHandler.onPlayerReady] EXCEPTION: " + ex.getMessage());
        }
    }

    public void onPlayerLeave(@Nonnull PlayerDisconnectEvent event) {
        try {
            PlayerRef leavingPlayerRef = event.getPlayerRef();
            VanishManager vanishManager = VanishManager.getInstance();

            // Only players who are currently vanished are removed, which clears their state so
            // they rejoin visible.
            if (vanishManager.isVanished(leavingPlayerRef)) {
                vanishManager.removeVanishedPlayer(leavingPlayerRef);
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [VanishEventHandler.onPlayerLeave] [" + leavingPlayerRef.getUsername() + "] Cleared vanish state on disconnect");
            }
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [VanishEventHandler.onPlayerLeave] EXCEPTION in VanishEventHandler.onPlayerLeave: " + ex.getMessage());
        }
    }
}
