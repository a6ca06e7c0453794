package de.rennetia.essentialsplus.common.user;

import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.core.languages.ColoredTextParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class User {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private UUID uuid;
    private String username;
    private MutedUser mutedUser;
    private TempBannedUser tempBannedUser;
    private boolean frozen;
    private long firstJoinTimestamp;
    private long lastJoinTimestamp;
    private long playtime;
    private Long currentSessionStart;
    private double balance;
    private List<IPHistory> ipHistory;
    private List<IgnoredPlayer> ignoredPlayers;
    private String nickname;

    public User(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.mutedUser = null;
        this.tempBannedUser = null;
        this.frozen = false;
        this.firstJoinTimestamp = System.currentTimeMillis();
        this.lastJoinTimestamp = this.firstJoinTimestamp;
        this.playtime = 0L;
        this.currentSessionStart = null;
        this.balance = 0.0;
        this.ipHistory = new ArrayList<>();
        this.ignoredPlayers = new ArrayList<>();
        this.nickname = null;
    }

    public User(UUID uuid, String username, MutedUser mutedUser, TempBannedUser tempBannedUser,
                long firstJoinTimestamp, long lastJoinTimestamp, long playtime) {
        this.uuid = uuid;
        this.username = username;
        this.mutedUser = mutedUser;
        this.tempBannedUser = tempBannedUser;
        this.frozen = false;
        this.firstJoinTimestamp = firstJoinTimestamp;
        this.lastJoinTimestamp = lastJoinTimestamp;
        this.playtime = playtime;
        this.currentSessionStart = null;
        this.balance = 0.0;
        this.ipHistory = new ArrayList<>();
        this.ignoredPlayers = new ArrayList<>();
        this.nickname = null;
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

    public MutedUser getMutedUser() {
        return mutedUser;
    }

    public void setMutedUser(MutedUser mutedUser) {
        this.mutedUser = mutedUser;
    }

    /**
     * Check if this user is currently muted.
     * Also clears the mute if it has expired.
     * @return true if the user is muted, false otherwise
     */
    public boolean isMuted() {
        if (mutedUser == null) {
            return false;
        }
        if (mutedUser.isExpired()) {
            mutedUser = null;  // Clear the expired mute
            return false;
        }
        return true;
    }

    public TempBannedUser getTempBannedUser() {
        return tempBannedUser;
    }

    public void setTempBannedUser(TempBannedUser tempBannedUser) {
        this.tempBannedUser = tempBannedUser;
    }

    /**
     * Check if this user is currently temp-banned.
     * Also clears the ban if it has expired.
     * @return true if the user is temp-banned, false otherwise
     */
    public boolean isTempBanned() {
        if (tempBannedUser == null) {
            return false;
        }
        if (tempBannedUser.isExpired()) {
            tempBannedUser = null;  // Clear the expired ban
            return false;
        }
        return true;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public long getFirstJoinTimestamp() {
        return firstJoinTimestamp;
    }

    public void setFirstJoinTimestamp(long firstJoinTimestamp) {
        this.firstJoinTimestamp = firstJoinTimestamp;
    }

    public long getLastJoinTimestamp() {
        return lastJoinTimestamp;
    }

    public void setLastJoinTimestamp(long lastJoinTimestamp) {
        this.lastJoinTimestamp = lastJoinTimestamp;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public long getPlaytime() {
        return playtime;
    }

    public void setPlaytime(long playtime) {
        this.playtime = playtime;
    }

    public Long getCurrentSessionStart() {
        return currentSessionStart;
    }

    public void setCurrentSessionStart(Long currentSessionStart) {
        this.currentSessionStart = currentSessionStart;
    }

    /**
     * Starts a new session by recording the current timestamp.
     */
    public void startSession() {
        this.currentSessionStart = System.currentTimeMillis();
    }

    /**
     * Ends the current session and adds the session duration to total playtime.
     */
    public void endSession() {
        if (currentSessionStart != null) {
            long sessionDuration = System.currentTimeMillis() - currentSessionStart;
            this.playtime += sessionDuration;
            this.currentSessionStart = null;
        }
    }

    /**
     * Gets the total playtime including the current active session.
     * @return Total playtime in milliseconds
     */
    public long getTotalPlaytime() {
        long total = playtime;
        if (currentSessionStart != null) {
            total += System.currentTimeMillis() - currentSessionStart;
        }
        return total;
    }

    public List<IPHistory> getIpHistory() {
        if (ipHistory == null) {
            ipHistory = new ArrayList<>();
        }
        return ipHistory;
    }

    public void setIpHistory(List<IPHistory> ipHistory) {
        this.ipHistory = ipHistory;
    }

    /**
     * Adds or updates an IP in the history.
     * If the IP already exists, updates its lastUsed timestamp.
     * If not, adds a new entry. Keeps only the 5 most recently used entries.
     * @param ip The IP address to add or update
     */
    public void addOrUpdateIP(String ip) {
        if (ipHistory == null) {
            ipHistory = new ArrayList<>();
        }

        long currentTime = System.currentTimeMillis();

        // Check if IP already exists
        for (IPHistory entry : ipHistory) {
            if (entry.getIp().equals(ip)) {
                entry.setLastUsed(currentTime);
                return;
            }
        }

        // IP doesn't exist, add it
        ipHistory.add(new IPHistory(ip, currentTime));

        // Keep only the 5 most recently used entries
        if (ipHistory.size() > 5) {
            // Find the oldest entry
            IPHistory oldest = ipHistory.get(0);
            for (IPHistory entry : ipHistory) {
                if (entry.getLastUsed() < oldest.getLastUsed()) {
                    oldest = entry;
                }
            }
            ipHistory.remove(oldest);
        }
    }

    /**
     * Gets the current (most recent) IP address from the history.
     * @return The most recently used IP, or null if no history exists
     */
    public String getCurrentIP() {
        if (ipHistory == null || ipHistory.isEmpty()) {
            return null;
        }

        IPHistory mostRecent = ipHistory.get(0);
        for (IPHistory entry : ipHistory) {
            if (entry.getLastUsed() > mostRecent.getLastUsed()) {
                mostRecent = entry;
            }
        }

        return mostRecent.getIp();
    }

    // Ignored Players Management

    public List<IgnoredPlayer> getIgnoredPlayers() {
        if (ignoredPlayers == null) {
            ignoredPlayers = new ArrayList<>();
        }
        return ignoredPlayers;
    }

    public void setIgnoredPlayers(List<IgnoredPlayer> ignoredPlayers) {
        this.ignoredPlayers = ignoredPlayers;
    }

    /**
     * Adds a player to the ignore list.
     * If the player is already ignored, updates the entry.
     * @param ignoredPlayer The player to ignore
     */
    public void addIgnoredPlayer(IgnoredPlayer ignoredPlayer) {
        if (ignoredPlayers == null) {
            ignoredPlayers = new ArrayList<>();
        }

        // Remove any existing entry for this player
        ignoredPlayers.removeIf(ip -> ip.getUuid().equals(ignoredPlayer.getUuid()));

        // Add the new/updated entry
        ignoredPlayers.add(ignoredPlayer);
    }

    /**
     * Removes a player from the ignore list.
     * @param playerUuid The UUID of the player to remove
     * @return true if the player was removed, false if not found
     */
    public boolean removeIgnoredPlayer(UUID playerUuid) {
        if (ignoredPlayers == null) {
            return false;
        }
        return ignoredPlayers.removeIf(ip -> ip.getUuid().equals(playerUuid));
    }

    /**
     * Checks if a player is being ignored by this user.
     * Also checks expiration.
     * @param playerUuid The UUID of the player to check
     * @return true if the player is ignored and not expired, false otherwise
     */
    public boolean isIgnoring(UUID playerUuid) {
        if (ignoredPlayers == null || ignoredPlayers.isEmpty()) {
            return false;
        }

        for (IgnoredPlayer ip : ignoredPlayers) {
            if (ip.getUuid().equals(playerUuid)) {
                return !ip.isExpired();
            }
        }

        return false;
    }

    /**
     * Gets the IgnoredPlayer entry for a specific player.
     * @param playerUuid The UUID of the player
     * @return The IgnoredPlayer entry, or null if not found
     */
    public IgnoredPlayer getIgnoredPlayer(UUID playerUuid) {
        if (ignoredPlayers == null) {
            return null;
        }

        for (IgnoredPlayer ip : ignoredPlayers) {
            if (ip.getUuid().equals(playerUuid)) {
                return ip;
            }
        }

        return null;
    }

    /**
     * Removes expired ignore entries.
     * @return The number of entries removed
     */
    public int removeExpiredIgnores() {
        if (ignoredPlayers == null || ignoredPlayers.isEmpty()) {
            return 0;
        }

        int removed = 0;
        Iterator<IgnoredPlayer> iterator = ignoredPlayers.iterator();
        while (iterator.hasNext()) {
            IgnoredPlayer ip = iterator.next();
            if (ip.isExpired()) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Gets the user's nickname.
     * @return The nickname with formatting tags, or null if not set
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Sets the user's nickname.
     * @param nickname The nickname with formatting tags
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Gets the nickname without formatting tags.
     * @return The plain text nickname, or null if not set
     */
    public String getPlainNickname() {
        return nickname != null ? ColoredTextParser.stripTags(nickname) : null;
    }

    /**
     * Checks if the user has a nickname set.
     * @return true if nickname is set, false otherwise
     */
    public boolean hasNickname() {
        return nickname != null && !nickname.isEmpty();
    }
}
