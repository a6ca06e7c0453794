package de.rennetia.essentialsplus.common.user;

public class TempBannedUser {
    private long banEndTimestamp;  // Unix timestamp (milliseconds), -1 = permanent
    private String reason;
    private String bannedBy;

    public TempBannedUser(long banEndTimestamp, String reason, String bannedBy) {
        this.banEndTimestamp = banEndTimestamp;
        this.reason = reason;
        this.bannedBy = bannedBy;
    }

    public long getBanEndTimestamp() {
        return banEndTimestamp;
    }

    public void setBanEndTimestamp(long banEndTimestamp) {
        this.banEndTimestamp = banEndTimestamp;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getBannedBy() {
        return bannedBy;
    }

    public void setBannedBy(String bannedBy) {
        this.bannedBy = bannedBy;
    }

    /**
     * Check if the ban has expired.
     * @return true if the ban has expired, false otherwise
     */
    public boolean isExpired() {
        if (banEndTimestamp == -1) {
            return false;  // Permanent bans never expire
        }
        return System.currentTimeMillis() >= banEndTimestamp;
    }

    /**
     * Check if this is a permanent ban.
     * @return true if permanent ban, false otherwise
     */
    public boolean isPermanent() {
        return banEndTimestamp == -1;
    }

    /**
     * Get the remaining ban time in milliseconds.
     * @return remaining time in milliseconds, or -1 if permanent
     */
    public long getRemainingTime() {
        if (isPermanent()) {
            return -1;
        }
        long remaining = banEndTimestamp - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
