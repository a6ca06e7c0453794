package de.rennetia.essentialsplus.features.moderation.ipban;

import java.util.UUID;

/**
 * A single IP ban as stored in ipbans.json (keyed by the banned IP address)
 */
public class IPBan {
    private String ip;
    private UUID uuid;
    private String username;
    private String reason;
    private long bannedAt;
    private UUID bannedBy;       // null when banned by the console
    private String bannedByName;

    // Standard Constructor for Gson!
    public IPBan() {}

    public IPBan(String ip, UUID uuid, String username, String reason, long bannedAt, UUID bannedBy, String bannedByName) {
        this.ip = ip;
        this.uuid = uuid;
        this.username = username;
        this.reason = reason;
        this.bannedAt = bannedAt;
        this.bannedBy = bannedBy;
        this.bannedByName = bannedByName;
    }

    public String getIp() {
        return ip;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getReason() {
        return reason;
    }

    public long getBannedAt() {
        return bannedAt;
    }

    public UUID getBannedBy() {
        return bannedBy;
    }

    public String getBannedByName() {
        return bannedByName;
    }
}
