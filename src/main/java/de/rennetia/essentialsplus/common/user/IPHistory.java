package de.rennetia.essentialsplus.common.user;

/**
 * One entry of a user's IP history: an address and when it was last used.
 * Stored in users/&lt;uuid&gt;.json as part of the user's ipHistory list.
 */
public class IPHistory {
    private String ip;
    private long lastUsed;  // Unix timestamp (milliseconds)

    public IPHistory(String ip, long lastUsed) {
        this.ip = ip;
        this.lastUsed = lastUsed;
    }

    public String getIp() {
        return ip;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }
}
