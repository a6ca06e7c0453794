/*
 * Feeds player activity into the AFK system: movement and chat both call updateActivity on the
 * AFKManager singleton, and a disconnect calls removePlayer for that player. Movement from a
 * player that FreezeManager reports as frozen is dropped before it reaches the manager. Each
 * handler looks up the username only for its log lines and wraps its work in a catch-all that logs
 * the exception at SEVERE, so no handler throws back to whoever dispatched the event.
 */
package de.rennetia.essentialsplus.features.player.afk;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.events.PlayerMoveEvent;
import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Event listener for automatic AFK system.
 * Tracks player activity (movement and chat).
 */
public class AFKListener {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Fetched once in the constructor, so all three handlers use the same manager object for the
     * listener's whole life.
     */
    private final AFKManager afkManager;

    public AFKListener() {
        this.afkManager = AFKManager.getInstance();
    }

    /**
     * Handles player movement - resets AFK timer.
     *
     * @param event The movement event
     */
    public void onPlayerMove(@Nonnull PlayerMoveEvent event) {
        // Stays "Unknown" only when the ref is null; that null ref is still passed on to
        // FreezeManager and AFKManager, and only the log text uses this name.
        String playerName = "Unknown";

        try {
            final PlayerRef playerRef = event.getPlayerRef();
            if (playerRef != null) {
                playerName = playerRef.getUsername();
            }

            // The debug level is read from DebugLogger on every call, so changing it takes effect
            // on the next event.
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerMove] [" + playerName + "] AFKListener.onPlayerMove START");

            // Don't process movement if player is frozen
            if (FreezeManager.getInstance().isFrozen(playerRef)) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerMove] [" + playerName + "] Player is frozen, skipping AFK update");
                return;
            }

            // Reached only for unfrozen players; without the return above, a frozen player's
            // movement would reset their AFK timer.
            afkManager.updateActivity(playerRef);
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerMove] [" + playerName + "] AFKListener.onPlayerMove END");
        } catch (Exception ex) {
            // The exception is logged with its cause and swallowed, so a failure in one event
            // leaves the next event unaffected.
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [AFKListener.onPlayerMove] EXCEPTION in AFKListener.onPlayerMove: " + ex.getMessage());
        }
    }

    /**
     * Handles player chat - resets AFK timer.
     *
     * @param event The chat event
     */
    public void onPlayerChat(@Nonnull PlayerChatEvent event) {
        String playerName = "Unknown";

        try {
            // Chat exposes the player through getSender instead of getPlayerRef.
            final PlayerRef playerRef = event.getSender();
            if (playerRef != null) {
                playerName = playerRef.getUsername();
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerChat] [" + playerName + "] AFKListener.onPlayerChat START");
            // Unlike movement, chat is not checked against FreezeManager, so a frozen player who
            // chats still counts as active.
            afkManager.updateActivity(playerRef);
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG]  [AFKListener.onPlayerChat] [" + playerName + "] AFKListener.onPlayerChat END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus]  [AFKListener.onPlayerChat] EXCEPTION in AFKListener.onPlayerChat: " + ex.getMessage());
        }
    }

    /**
     * Handles player quit - cleans up AFK data.
     *
     * @param event The quit event
     */
    public void onPlayerQuit(@Nonnull PlayerDisconnectEvent event) {
        String playerName = "Unknown";

        try {
            final PlayerRef playerRef = event.getPlayerRef();
            if (playerRef != null) {
                playerName = playerRef.getUsername();
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerQuit] [" + playerName + "] AFKListener.onPlayerQuit START");
            afkManager.removePlayer(playerRef);
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [AFKListener.onPlayerQuit] [" + playerName + "] AFKListener.onPlayerQuit END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [AFKListener.onPlayerQuit] EXCEPTION in AFKListener.onPlayerQuit: " + ex.getMessage());
        }
    }

}
