package de.rennetia.essentialsplus.features.communication.announce;

import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.common.utils.TimeUtil;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Schedules and runs automatic announcements.
 *
 * <p>Uses ScheduledExecutorService to send announcements at set intervals.
 */
public class AnnouncementScheduler {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Random RANDOM = new Random();

    private final AnnouncementManager manager;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;
    private int currentIndex = 0;

    /**
     * Creates a new announcement scheduler.
     *
     * @param manager the announcement manager
     */
    public AnnouncementScheduler(@Nonnull AnnouncementManager manager) {
        this.manager = manager;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "EssentialsPlus-Announcements");
            // A daemon thread never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Starts the announcement scheduler.
     *
     * <p>Announcements are sent at the configured interval.
     */
    public void start() {
        if (!manager.isEnabled()) {
            LOGGER.at(Level.INFO)
                .log("[EssentialsPlus] Announcement system is disabled in config");
            return;
        }

        List<Announcement> enabledAnnouncements = manager.getEnabledAnnouncements();
        if (enabledAnnouncements.isEmpty()) {
            LOGGER.at(Level.INFO)
                .log("[EssentialsPlus] No enabled announcements found, scheduler not started");
            return;
        }

        long intervalMillis = parseInterval(manager.getInterval());
        // Catches the -1 parse result as well as zero or negative parsed values.
        if (intervalMillis <= 0) {
            LOGGER.at(Level.WARNING)
                .log("[EssentialsPlus] Invalid announcement interval: " + manager.getInterval()
                    + ", using default 15m");
            // 15 * 60 * 1000 = 900000 ms; the long suffix keeps the product a long.
            intervalMillis = 15 * 60 * 1000L;
        }

        LOGGER.at(Level.INFO)
            .log("[EssentialsPlus] Starting announcement scheduler with interval: "
                + manager.getInterval() + " (" + intervalMillis + "ms)");

        // The first announcement comes one full interval after start, not immediately. Runs never
        // overlap on the single thread, but late runs may follow each other closely.
        scheduledTask = scheduler.scheduleAtFixedRate(
            this::executeNextAnnouncement,
            intervalMillis,
            intervalMillis,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Stops the announcement scheduler.
     */
    public void stop() {
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            // Passing false lets an announcement already running finish. The executor itself stays
            // alive, so start can schedule again.
            scheduledTask.cancel(false);
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Announcement scheduler stopped");
        }
    }

    /**
     * Shuts down the scheduler.
     */
    public void shutdown() {
        stop();
        scheduler.shutdown();
        try {
            // Waits up to five seconds for a running announcement, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Executes the next announcement.
     *
     * <p>Selection is either random or in order from top to bottom.
     */
    private void executeNextAnnouncement() {
        // Everything is caught here because an exception escaping a scheduleAtFixedRate task
        // silently cancels all later runs.
        try {
            List<Announcement> enabledAnnouncements = manager.getEnabledAnnouncements();

            if (enabledAnnouncements.isEmpty()) {
                LOGGER.at(Level.FINE)
                    .log("[EssentialsPlus] No enabled announcements to execute");
                return;
            }

            Announcement next;
            if (manager.isRandomOrder()) {
                // Random selection
                next = selectRandom(enabledAnnouncements);
            } else {
                // Top to bottom order
                currentIndex = currentIndex % enabledAnnouncements.size();
                // The index was wrapped just above because the enabled list can shrink between
                // runs. The next index wraps too, so with three announcements the order is 0, 1,
                // 2, 0.
                next = enabledAnnouncements.get(currentIndex);
                currentIndex = (currentIndex + 1) % enabledAnnouncements.size();
            }

            AnnouncementExecutor.execute(next);

        } catch (Exception e) {
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Error executing announcement: " + e.getMessage(), e);
        }
    }

    /**
     * Selects a random announcement with uniform probability.
     *
     * @param announcements list of enabled announcements
     * @return randomly selected announcement
     */
    @Nonnull
    private Announcement selectRandom(@Nonnull List<Announcement> announcements) {
        // nextInt(size) returns 0 to size-1 and throws on 0, so callers must pass a non-empty
        // list.
        return announcements.get(RANDOM.nextInt(announcements.size()));
    }

    /**
     * Parses an interval string to milliseconds.
     *
     * @param intervalStr interval string (for example, 15m, 1h, 30s)
     * @return interval in milliseconds, -1 on error
     */
    private long parseInterval(@Nonnull String intervalStr) {
        try {
            return TimeUtil.parseTime(intervalStr);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING)
                .log("[EssentialsPlus] Failed to parse interval: " + intervalStr);
            return -1;
        }
    }

    /**
     * Stops the scheduler for a reload.
     *
     * @param newManager the new announcement manager
     */
    public void reload(@Nonnull AnnouncementManager newManager) {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Reloading announcement scheduler");
        stop();
    }

    /**
     * Triggers the next announcement now.
     */
    public void triggerNext() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Manually triggering next announcement");
        // Runs on the caller's thread and advances the same in-order position the scheduled runs
        // use.
        executeNextAnnouncement();
    }

    /**
     * Triggers an announcement by name.
     *
     * @param name the announcement name
     * @return true if found and executed, false otherwise
     */
    public boolean trigger(@Nonnull String name) {
        for (Announcement announcement : manager.getAnnouncements()) {
            // Matching ignores case, and the first match in list order wins.
            if (name.equalsIgnoreCase(announcement.getName())) {
                LOGGER.at(Level.INFO)
                    .log("[EssentialsPlus] Manually triggering announcement: " + name);
                AnnouncementExecutor.execute(announcement);
                return true;
            }
        }
        return false;
    }
}
