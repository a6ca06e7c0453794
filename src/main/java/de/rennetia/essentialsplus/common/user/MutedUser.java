package de.rennetia.essentialsplus.common.user;

public class MutedUser {
    private long muteEndTimestamp;  // Unix timestamp (milliseconds), -1 = permanent
    private String reason;

    public MutedUser(long muteEndTimestamp, String reason) {
        this.muteEndTimestamp = muteEndTimestamp;
        this.reason = reason;
    }

    public long getMuteEndTimestamp() {
        return muteEndTimestamp;
    }

    public void setMuteEndTimestamp(long muteEndTimestamp) {
        this.muteEndTimestamp = muteEndTimestamp;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Checks if the mute has expired.
     * @return true if the mute has expired, false otherwise
     */
    public boolean isExpired() {
        if (muteEndTimestamp == -1) {
            return false;  // Permanent mutes never expire
        }
        return System.currentTimeMillis() >= muteEndTimestamp;
    }

    /**
     * Checks if the mute is permanent.
     * @return true if permanent mute, false otherwise
     */
    public boolean isPermanent() {
        return muteEndTimestamp == -1;
    }

    /**
     * Gets the remaining time in milliseconds.
     * @return remaining time in milliseconds, or -1 if permanent
     */
    public long getRemainingTime() {
        if (isPermanent()) {
            return -1;
        }
        long remaining = muteEndTimestamp - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
