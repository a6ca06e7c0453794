/*
 * Restores fly and god status when a player becomes ready in a world, and records fly status when
 * a player is drained toward another world. Both handlers are static and keep no state of their
 * own besides the logger. They read status from the FlyStatusManager and GodStatusManager
 * singletons. The actual restore or save is passed as a task to world.execute rather than run
 * inline. Exceptions thrown while the handler itself runs are logged at SEVERE and swallowed, so
 * they never reach the event caller.
 */
package de.rennetia.essentialsplus.listeners;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;
import de.rennetia.essentialsplus.features.player.status.god.GodStatusManager;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Handles players entering and leaving worlds.
 * <p>
 * Restores fly and god status when a player is added to a world
 * and saves the fly status when a player is drained from a world.
 * </p>
 */
public class WorldChangeEventHandler {

	/**
	 * Logger shared by both handlers; routine messages use the level returned by
	 * DebugLogger.getDebugLevel(), while failures always use SEVERE.
	 */
	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

	/**
	 * Handles player joining a world by restoring their saved statuses.
	 *
	 * @param e PlayerReadyEvent
	 */
	public static void onPlayerAddedToWorld(@Nonnull PlayerReadyEvent e) {
		String playerName = "Unknown";

		try {
			LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] WorldChangeEventHandler.onPlayerAddedToWorld START");

			World world = e.getPlayer().getWorld();
			// A player with no world gets nothing restored, and the END message is not logged.
			if (world == null) {
				LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] World is null");
				return;
			}

			// All entity store reads and the status changes happen in this task, not directly in
			// the event call.
			world.execute(() -> {
				// Getting player reference
				Ref<EntityStore> ref = e.getPlayerRef();
				PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
				// A missing or invalid PlayerRef skips both restores without logging.
				if (playerRef == null || !playerRef.isValid()) return;
				String pName = playerRef.getUsername();
				LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] [" + pName + "] Player added to world: " + world.getName());
				// Loading status config
				FlyStatusManager flyStatusManager = FlyStatusManager.getInstance();
				GodStatusManager godStatusManager = GodStatusManager.getInstance();
				// Applying fly status
				if (flyStatusManager.hasFly(playerRef.getUuid())) {
					LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] [" + pName + "] Restoring fly mode");
					// Fly is only granted, by setting FlyMode.Allowed, when the fly manager has
					// the player's UUID recorded. A player without that record keeps whatever
					// movement settings they already had.
					MovementManager movementManager = ref.getStore().getComponent(ref, MovementManager.getComponentType());
					MovementSettings settings = movementManager.getSettings();
					settings.fly = FlyMode.Allowed;
					// Changing settings.fly alone only alters the settings object; update pushes
					// it through the player's packet handler.
					movementManager.update(playerRef.getPacketHandler());
				}
				// Applying god status
				if (godStatusManager.hasGod(playerRef.getUuid())) {
					LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] [" + pName + "] Restoring god mode");
					// God is reapplied through the manager using the same store, ref and PlayerRef
					// that the fly restore above uses.
					godStatusManager.applyGod(ref.getStore(), ref, playerRef);
				}
			});

			LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerAddedToWorld] WorldChangeEventHandler.onPlayerAddedToWorld END");

		} catch (Exception ex) {
			// The message appends ex.getMessage(), which can read "null"; the cause carries the
			// full trace.
			LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [WorldChangeEventHandler.onPlayerAddedToWorld] EXCEPTION in WorldChangeEventHandler.onPlayerAddedToWorld: " + ex.getMessage());

		}
	}

	/**
	 * Handles player leaving a world.
	 * Only used to save fly status.
	 *
	 * @param e DrainPlayerFromWorldEvent
	 */
	public static void onPlayerRemoveFromWorld(DrainPlayerFromWorldEvent e) {
		String playerName = "Unknown";

		try {
			LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] WorldChangeEventHandler.onPlayerRemoveFromWorld START");

			// The player is reached through the event's Holder here, not a Ref as in the join
			// handler.
			Holder<EntityStore> holder = e.getHolder();
			World world = e.getDestinationWorld();
			// Without a destination world, nothing is saved and the handler returns early.
			if (world == null) {
				LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] World is null");
				return;
			}
			// A holder without a PlayerRef component ends the handler before any save is
			// scheduled.
			PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
			if (playerRef == null) {
				LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] PlayerRef is null");
				return;
			}
			playerName = playerRef.getUsername();

			LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] [" + playerName + "] Player removed from world: " + world.getName());

			FlyStatusManager flyStatusManager = FlyStatusManager.getInstance();

			// Saving status config
			String finalPlayerName = playerName;
			// finalPlayerName exists because playerName is reassigned above, and the lambda may
			// only capture an effectively final variable.
			world.execute(()-> {
				// Saving fly status
				if (flyStatusManager.hasFly(playerRef.getUuid())) {
					LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] [" + finalPlayerName + "] Saving fly status for teleport");
					// Only players the fly manager currently reports as flying are saved;
					// saveTeleport receives the destination world read again from the event.
					flyStatusManager.saveTeleport(e.getDestinationWorld(), playerRef);
				}
			});

			// Logged after the task is handed to world.execute, and uses the username once it is
			// known.
			LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [WorldChangeEventHandler.onPlayerRemoveFromWorld] [" + playerName + "] WorldChangeEventHandler.onPlayerRemoveFromWorld END");

		} catch (Exception ex) {
			LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [WorldChangeEventHandler.onPlayerRemoveFromWorld] EXCEPTION in WorldChangeEventHandler.onPlayerRemoveFromWorld: " + ex.getMessage());

		}
	}
}
