package de.rennetia.essentialsplus.features.player.afk;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Manages automatic AFK detection and status.
 * Tracks player activity and automatically marks players as AFK after a period of inactivity.
 */
public class AFKManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final AFKManager INSTANCE = new AFKManager();

    // Track last activity time for each player
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();

    // Track players who are currently AFK
    private final Set<UUID> afkPlayers = ConcurrentHashMap.newKeySet();

    // Scheduler for checking AFK status on a background thread
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private AFKManager() {
        // Schedule periodic AFK check (every 15 seconds)
        scheduler.scheduleAtFixedRate(this::checkAFK, 0, 15, TimeUnit.SECONDS);
    }

    @Nonnull
    public static AFKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks if a player is currently AFK (automatic detection only).
     * Returns true if player has been inactive longer than the configured AutoAFKTime.
     *
     * @param playerId The player's UUID
     * @return true if player is automatically AFK
     */
    public boolean isAFK(@Nonnull UUID playerId) {
        // If the AFK feature is disabled, no player is ever AFK
        if (!EssentialsPlus.getConfigManager().getAfkConfig().isEnabled()) {
            return false;
        }

        Long lastActivityTime = lastActivity.get(playerId);
        if (lastActivityTime == null) {
            return false; // Player not tracked yet
        }

        // If timer is <= 0, AutoAFKTime is disabled
        long autoAFKTime = EssentialsPlus.getConfigManager().getAfkConfig().getAutoAFKTimeMillis();
        if (autoAFKTime <= 0) {
            return false;
        }

        long inactiveTime = System.currentTimeMillis() - lastActivityTime;
        return inactiveTime >= autoAFKTime;
    }

    /**
     * Checks if a player reference is currently AFK.
     *
     * @param playerRef The player reference
     * @return true if player is automatically AFK
     */
    public boolean isAFK(@Nonnull PlayerRef playerRef) {
        return isAFK(playerRef.getUuid());
    }

    /**
     * Sets a player's manual AFK status.
     *
     * @param playerId The player's UUID
     * @param afk      true to mark as AFK, false to unmark
     */
    public void setAFK(@Nonnull UUID playerId, boolean afk) {
        boolean wasAFK = afkPlayers.contains(playerId);

        // Check if any status change is needed
        if (afk == wasAFK) {
            return;
        }

        if (afk) {
            // Set player as AFK
            // To mark as AFK immediately, set timestamp back by timer duration
            // This makes isAFK() check return true immediately
            long autoAFKTime = EssentialsPlus.getConfigManager().getAfkConfig().getAutoAFKTimeMillis();
            if (autoAFKTime > 0) {
                lastActivity.put(playerId, System.currentTimeMillis() - autoAFKTime);
            }

            afkPlayers.add(playerId);
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Player " + playerId + " is now AFK (manual)");
        } else {
            // Remove manual AFK - update activity
            lastActivity.put(playerId, System.currentTimeMillis());
            afkPlayers.remove(playerId);
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Player " + playerId + " is no longer AFK");
        }

        // Broadcast status change if enabled
        if (EssentialsPlus.getConfigManager().getAfkConfig().isBroadcast()) {
            PlayerRef playerRef = Universe.get().getPlayer(playerId);
            if (playerRef != null && !VanishManager.getInstance().isVanished(playerId)) {
                if (afk) {
                    MessageUtils.broadcastTranslated("essentialsplus.afk.broadcast.now_afk", Map.of("{player}", playerRef.getUsername()));
                } else {
                    MessageUtils.broadcastTranslated("essentialsplus.afk.broadcast.no_longer_afk", Map.of("{player}", playerRef.getUsername()));
                }
            }
        }
    }

    /**
     * Sets a player's manual AFK status by reference.
     *
     * @param playerRef The player reference
     * @param afk       true to mark as AFK, false to unmark
     */
    public void setAFK(@Nonnull PlayerRef playerRef, boolean afk) {
        setAFK(playerRef.getUuid(), afk);
    }

    /**
     * Updates a player's last activity timestamp.
     * This is called automatically when player moves or chats.
     *
     * @param playerId The player's UUID
     */
    public void updateActivity(@Nonnull UUID playerId) {
        boolean wasAFK = afkPlayers.contains(playerId);

        // Update last activity time (this will reset the AutoAFKTime check)
        lastActivity.put(playerId, System.currentTimeMillis());

        // If player was AFK, mark as no longer AFK and broadcast
        if (wasAFK) {
            afkPlayers.remove(playerId);

            // Broadcast no longer AFK if enabled
            if (EssentialsPlus.getConfigManager().getAfkConfig().isBroadcast()) {
                PlayerRef playerRef = Universe.get().getPlayer(playerId);
                if (playerRef != null && !VanishManager.getInstance().isVanished(playerId)) {
                    MessageUtils.broadcastTranslated("essentialsplus.afk.broadcast.no_longer_afk", Map.of("{player}", playerRef.getUsername()));
                }
            }
        }
    }

    /**
     * Updates activity for a player reference.
     *
     * @param playerRef The player reference
     */
    public void updateActivity(@Nonnull PlayerRef playerRef) {
        updateActivity(playerRef.getUuid());
    }

    /**
     * Removes a player from AFK tracking (called on disconnect).
     *
     * @param playerId The player's UUID
     */
    public void removePlayer(@Nonnull UUID playerId) {
        lastActivity.remove(playerId);
        afkPlayers.remove(playerId);
    }

    /**
     * Removes a player from AFK tracking.
     *
     * @param playerRef The player reference
     */
    public void removePlayer(@Nonnull PlayerRef playerRef) {
        removePlayer(playerRef.getUuid());
    }

    /**
     * Gets the time in milliseconds since a player was detected as AFK.
     * Returns 0 if player is not AFK.
     *
     * @param playerId The player's UUID
     * @return Time in milliseconds since AFK detection, or 0 if not AFK
     */
    public long getAFKTime(@Nonnull UUID playerId) {
        if (!isAFK(playerId)) {
            return 0;
        }

        Long lastActivityTime = lastActivity.get(playerId);
        if (lastActivityTime == null) {
            return 0;
        }

        // Calculate time since AFK threshold was met
        long autoAFKTime = EssentialsPlus.getConfigManager().getAfkConfig().getAutoAFKTimeMillis();
        long inactiveTime = System.currentTimeMillis() - lastActivityTime;
        return inactiveTime - autoAFKTime;
    }

    /**
     * Checks all online players for AFK status.
     * Runs periodically to detect automatic AFK.
     * Wrapped in try-catch because it runs in a ScheduledExecutorService.
     */
    private void checkAFK() {
        try {
            long currentTime = System.currentTimeMillis();

            // Get configuration values (ms)
            long autoAFKTime = EssentialsPlus.getConfigManager().getAfkConfig().getAutoAFKTimeMillis();
            long autoKickTime = EssentialsPlus.getConfigManager().getAfkConfig().getKick().getAutoKickTimeMillis();
            boolean kickEnabled = EssentialsPlus.getConfigManager().getAfkConfig().getKick().isEnabled();

            // Iterate all online players
            for (PlayerRef playerRef : Universe.get().getPlayers()) {
                UUID playerId = playerRef.getUuid();

                // Check bypass permissions
                boolean bypassAutoAFK = false;
                if (EssentialsPlus.getConfigManager().getAfkConfig().isEnableAutoAFKPermissionBypass()) {
                    // autoafktime bypass only if EnableAutoAFKPermissionBypass is true
                    bypassAutoAFK = PermissionsModule.get().hasPermission(playerId, "essentialsplus.afk.bypass.autoafktime") == Boolean.TRUE;
                }
                boolean bypassKick = PermissionsModule.get().hasPermission(playerId, "essentialsplus.afk.bypass.autokicktime") == Boolean.TRUE;

                // If this is a new player, initialize their activity time
                if (!lastActivity.containsKey(playerId)) {
                    lastActivity.put(playerId, currentTime);
                    continue;
                }

                // Check for AFK status changes (only if not bypassing AutoAFK system)
                boolean wasAFKBefore = afkPlayers.contains(playerId);
                boolean isNowAFK = isAFK(playerId);

                LOGGER.at(Level.FINEST).log("[EssentialsPlus] Checking player " + playerRef.getUsername() + " (WasAFK: " + wasAFKBefore + ", IsNowAFK: " + isNowAFK + ", BypassAutoAFK: " + bypassAutoAFK + ", BypassKick: " + bypassKick + ")");

                if (!bypassAutoAFK && autoAFKTime > 0) {
                    if (isNowAFK && !wasAFKBefore) {
                        // Player just became AFK
                        afkPlayers.add(playerId);

                        // Broadcast if enabled
                        if (EssentialsPlus.getConfigManager().getAfkConfig().isBroadcast() && !VanishManager.getInstance().isVanished(playerId)) {
                            MessageUtils.broadcastTranslated("essentialsplus.afk.broadcast.now_afk", Map.of("{player}", playerRef.getUsername()));
                        }
                    } else if (!isNowAFK && wasAFKBefore) {
                        // Player is no longer past the AFK threshold
                        afkPlayers.remove(playerId);

                        // Broadcast if enabled
                        if (EssentialsPlus.getConfigManager().getAfkConfig().isBroadcast() && !VanishManager.getInstance().isVanished(playerId)) {
                            MessageUtils.broadcastTranslated("essentialsplus.afk.broadcast.no_longer_afk", Map.of("{player}", playerRef.getUsername()));
                        }
                    }
                }

                // Handle Auto-Kick (independent of AutoAFKTime bypass, only checks bypassKick)
                if (isAFK(playerId) && kickEnabled && autoKickTime > 0 && !bypassKick) {
                    long timeAFK = getAFKTime(playerId);
                    if (timeAFK >= autoKickTime) {
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Kicking player " + playerId + " for being AFK too long");
                        PlayerUtils.kickPlayer(playerRef, MessageUtils.getTranslated(playerRef, "essentialsplus.afk.kick.message"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error in AFK check task", e);
        }
    }

    /**
     * Shuts down the AFK manager and its scheduler.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
