/*
 * Immutable answer to an interception check, pairing an InterceptionStatus with an optional
 * millisecond value and an optional command interception config.
 */
package de.rennetia.essentialsplus.common.interceptions;

import de.rennetia.essentialsplus.core.ConfigManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InterceptionResult {
    private final InterceptionStatus status;
    /**
     * Boxed so that a result with no relevant time can carry null rather than a sentinel number.
     */
    private final Long timeMillis;
    private final ConfigManager.CommandInterceptionConfig config;

    public InterceptionResult(@Nonnull InterceptionStatus status, @Nullable Long timeMillis) {
        // The two-argument form always leaves config null.
        this(status, timeMillis, null);
    }

    public InterceptionResult(@Nonnull InterceptionStatus status, @Nullable Long timeMillis, @Nullable ConfigManager.CommandInterceptionConfig config) {
        this.status = status;
        this.timeMillis = timeMillis;
        this.config = config;
    }

    @Nonnull
    public InterceptionStatus getStatus() {
        return status;
    }

    @Nullable
    public Long getTimeMillis() {
        return timeMillis;
    }

    @Nullable
    public ConfigManager.CommandInterceptionConfig getConfig() {
        return config;
    }
}
