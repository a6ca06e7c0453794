package de.rennetia.essentialsplus.features.server.sleep;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Skips the night in a world once the configured percentage of its players sleep.
 * AFK and vanished players are not counted.
 */
public class SleepPercentageManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final SleepPercentageManager INSTANCE = new SleepPercentageManager();

    // Time of day the night is skipped to (fraction of a day: 0.25 = sunrise)
    private static final double MORNING = 0.25;

    // Sleeping players per world name at the last check
    private final Map<String, Integer> lastSleepingCount = new ConcurrentHashMap<>();

    private ScheduledExecutorService scheduler;

    private SleepPercentageManager() {
    }

    @Nonnull
    public static SleepPercentageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts checking all worlds once a second.
     */
    public synchronized void start() {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "EssentialsPlus-SleepPercentage");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(this::checkAllWorlds, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Stops checking the worlds.
     */
    public synchronized void shutdown() {
        if (scheduler == null) {
            return;
        }
        scheduler.shutdownNow();
        scheduler = null;
        lastSleepingCount.clear();
    }

    private void checkAllWorlds() {
        try {
            for (World world : Universe.get().getWorlds().values()) {
                if (world.isAlive()) {
                    world.execute(() -> checkWorld(world));
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error checking sleeping players: " + e.getMessage());
        }
    }

    /**
     * Runs on the world thread.
     */
    private void checkWorld(@Nonnull World world) {
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            if (time == null || !time.isNight()) {
                lastSleepingCount.remove(world.getName());
                return;
            }

            List<PlayerRef> counted = new ArrayList<>();
            int sleeping = 0;
            for (PlayerRef playerRef : world.getPlayerRefs()) {
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref == null || !ref.isValid()) {
                    continue;
                }
                if (AFKManager.getInstance().isAFK(playerRef.getUuid()) || VanishManager.getInstance().isVanished(playerRef.getUuid())) {
                    continue;
                }
                counted.add(playerRef);

                MovementStatesComponent movementStates = store.getComponent(ref, MovementStatesComponent.getComponentType());
                if (movementStates != null && movementStates.getMovementStates().sleeping) {
                    sleeping++;
                }
            }

            if (counted.isEmpty()) {
                lastSleepingCount.remove(world.getName());
                return;
            }

            int percentage = Math.max(0, Math.min(100, EssentialsPlus.getConfigManager().getSleepConfig().getPercentage()));
            int required = Math.max(1, (int) Math.ceil(counted.size() * percentage / 100.0));

            if (sleeping >= required) {
                time.setDayTime(MORNING);
                lastSleepingCount.remove(world.getName());
                for (PlayerRef playerRef : counted) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.sleep.skipped");
                }
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Night skipped in world " + world.getName()
                        + " (" + sleeping + "/" + counted.size() + " players sleeping)");
                return;
            }

            Integer last = lastSleepingCount.put(world.getName(), sleeping);
            if (sleeping > 0 && (last == null || last != sleeping)) {
                Map<String, String> placeholders = Map.of(
                        "{sleeping}", String.valueOf(sleeping),
                        "{required}", String.valueOf(required),
                        "{percentage}", String.valueOf(percentage)
                );
                for (PlayerRef playerRef : counted) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.sleep.progress", placeholders);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error checking sleeping players in world " + world.getName() + ": " + e.getMessage());
        }
    }
}
