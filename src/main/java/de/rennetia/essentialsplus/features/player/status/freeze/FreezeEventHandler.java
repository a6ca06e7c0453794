/*
 * Restores a saved freeze when a player becomes ready. onPlayerJoin gets the player's world and
 * schedules a task on it. That task looks up the PlayerRef, reads the persisted User record and,
 * if the record is marked frozen, zeroes the player's walking, jumping and flying speeds. It then
 * registers the UUID with FreezeManager, keeping the in-memory frozen list and the stored flag in
 * step with the movement state.
 */
package de.rennetia.essentialsplus.features.player.status.freeze;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.logging.Level;

import javax.annotation.Nonnull;

@SuppressWarnings({"DataFlowIssue", "NullableProblems"})
public class FreezeEventHandler {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public FreezeEventHandler() {
    }

    // Handles a PlayerReadyEvent; the handler keeps no state of its own, and every failure path
    // only logs.
    public void onPlayerJoin(@Nonnull PlayerReadyEvent event) {
        String playerName = "Unknown";
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] START");
            World world = event.getPlayer().getWorld();
            // Without a world there is nowhere to schedule the check, so the freeze is not
            // reapplied for this join.
            if (world == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] [FreezeEventHandler.onPlayerJoin] Player Freeze Status could not be checked (world is null), please report this to the plugin author.");
                return;
            }
            // The component reads and the settings change are done inside world.execute rather
            // than directly in the handler.
            world.execute(() -> {
                Ref<EntityStore> entityRef = event.getPlayerRef();
                PlayerRef playerRef = entityRef.getStore().getComponent(entityRef, PlayerRef.getComponentType());
                // A missing or invalid PlayerRef ends the task with only a debug log.
                if (playerRef == null || !playerRef.isValid()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] PlayerRef is null or invalid");
                    return;
                }
                String pName = playerRef.getUsername();
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] [" + pName + "] Checking freeze status on join");
                // Only the persisted User flag is checked here. A player with no User record is
                // treated as not frozen, even if FreezeManager's in-memory list holds the UUID.
                User user = EssentialsPlus.getUserManager().getUserIfExists(playerRef.getUuid());
                if (user != null && user.isFrozen()) {
                   LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] [" + pName + "] Player is frozen, restoring freeze state");
                   MovementManager movementManager = entityRef.getStore().getComponent(entityRef, MovementManager.getComponentType());
                   if (movementManager != null) {
                      // The four speed fields are set to 0 on the object returned by getSettings,
                      // and update is then given the player's packet handler. This code keeps no
                      // copy of the earlier values.
                      MovementSettings frozenSettings = movementManager.getSettings();
                      frozenSettings.baseSpeed = 0.0F;
                      frozenSettings.jumpForce = 0.0F;
                      frozenSettings.horizontalFlySpeed = 0.0F;
                      frozenSettings.verticalFlySpeed = 0.0F;
                      movementManager.update(playerRef.getPacketHandler());
                      // addFrozenPlayer also sets the User flag to true and saves the user again,
                      // although the flag was already true.
                      FreezeManager.getInstance().addFrozenPlayer(playerRef.getUuid());
                      LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] [" + pName + "] Freeze state restored successfully");
                   } else {
                      LOGGER.at(Level.WARNING).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] [" + pName + "] MovementManager is null, cannot restore freeze");
                   }
                } else {
                   LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] [" + pName + "] Player is not frozen");
                }
            });
            // Logged once the task has been handed to world.execute, which can be before the task
            // itself runs.
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FreezeEventHandler.onPlayerJoin] FreezeEventHandler.onPlayerJoin END");
        } catch (Exception ex) {
            // Exceptions thrown in the handler body are logged at SEVERE with their cause and are
            // not rethrown.
            LOGGER.at(Level.SEVERE).
                    withCause(ex).
                    log("[EssentialsPlus] [FreezeEventHandler.onPlayerJoin] EXCEPTION in FreezeEventHandler.onPlayerJoin: " + ex.getMessage());
        }
      }
}
