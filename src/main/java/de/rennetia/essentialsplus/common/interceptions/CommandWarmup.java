/*
 * Tracks one player's pending command warmup: which command, when it started, how long it lasts,
 * whether the player may move meanwhile, whether it is a teleport, and an action to run. All
 * timing is in epoch milliseconds, the same units as System.currentTimeMillis. getRemainingTime
 * and isComplete compare the current clock against startTime plus duration.
 */
package de.rennetia.essentialsplus.common.interceptions;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CommandWarmup {
    private final PlayerRef playerRef;
    private final String commandName;
    private final long startTime;
    private final long duration;
    private final boolean warmupMovementAllowed;
    private final boolean isTeleport;
    /**
     * This is the only mutable field. It stays null until setAction is called, which is why
     * getAction is nullable.
     */
    private Runnable action;

    public CommandWarmup(@Nonnull PlayerRef playerRef, @Nonnull String commandName, long startTime, long duration, boolean warmupMovementAllowed, boolean isTeleport) {
        this.playerRef = playerRef;
        this.commandName = commandName;
        this.startTime = startTime;
        this.duration = duration;
        this.warmupMovementAllowed = warmupMovementAllowed;
        this.isTeleport = isTeleport;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public String getCommandName() {
        return commandName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isWarmupMovementAllowed() {
        return warmupMovementAllowed;
    }

    public boolean isTeleport() {
        return isTeleport;
    }

    @Nullable
    public Runnable getAction() {
        return action;
    }

    public void setAction(@Nonnull Runnable action) {
        this.action = action;
    }

    public long getRemainingTime() {
        long elapsed = System.currentTimeMillis() - startTime;
        // Clamped at zero so callers never see a negative countdown: start 1000, duration 3000,
        // now 5000 gives elapsed 4000 and 3000 - 4000 = -1000, returned as 0.
        return Math.max(0, duration - elapsed);
    }

    public boolean isComplete() {
        // True from the moment remaining time reaches zero, so a zero or negative duration counts
        // as complete immediately.
        return System.currentTimeMillis() - startTime >= duration;
    }
}
