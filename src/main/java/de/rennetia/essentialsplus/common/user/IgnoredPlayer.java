/*
 * Mutable bean with a no-argument constructor and setters, whose identity is its uuid alone.
 * ignoredAt and expiresAt are epoch milliseconds. isExpired and getRemainingTime read them against
 * System.currentTimeMillis. Because equals and hashCode ignore every field but uuid, a collection
 * treats any two entries for the same player as duplicates, whatever their name, expiry or silent
 * flag.
 */
package de.rennetia.essentialsplus.common.user;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a player that has been ignored by another player.
 */
public class IgnoredPlayer {
    private UUID uuid;
    private String username;
    private long ignoredAt;
    private long expiresAt;
    private boolean silent;

    /**
     * Leaves uuid and username null and the numeric fields 0. A default instance therefore reports
     * isExpired as true until expiresAt is set.
     */
    public IgnoredPlayer() {
    }

    public IgnoredPlayer(UUID uuid, String username, long ignoredAt, long expiresAt, boolean silent) {
        this.uuid = uuid;
        this.username = username;
        this.ignoredAt = ignoredAt;
        this.expiresAt = expiresAt;
        this.silent = silent;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getIgnoredAt() {
        return ignoredAt;
    }

    public void setIgnoredAt(long ignoredAt) {
        this.ignoredAt = ignoredAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Checks if this ignore entry has expired.
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        // The boundary is inclusive: the entry counts as expired at exactly the expiresAt
        // millisecond.
        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Gets remaining time in milliseconds.
     * @return remaining time in ms, or 0 if expired
     */
    public long getRemainingTime() {
        // With expiresAt 10000, at now 7500 this gives 2500. At now 12000 it gives -2000, which is
        // clamped to 0.
        long remaining = expiresAt - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IgnoredPlayer that = (IgnoredPlayer) o;
        // Only uuid is compared. Adding a second entry with the same uuid but a new expiry to a
        // HashSet returns false and keeps the old entry.
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent, including
        // when uuid is null.
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "IgnoredPlayer{" +
                "uuid=" + uuid +
                ", username='" + username + '\'' +
                ", ignoredAt=" + ignoredAt +
                ", expiresAt=" + expiresAt +
                ", silent=" + silent +
                '}';
    }
}
