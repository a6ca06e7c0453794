/*
 * Keeps the banned IP addresses in memory and mirrors them to ipbans.json in the data folder. The
 * constructor loads the file once. banIP, unbanIP and clearAll each change the in-memory map and
 * then rewrite the whole file through save, while the query methods read only the map. Bans are
 * keyed by the exact IP string, so a lookup matches only identical text. The map is a
 * ConcurrentHashMap, so single gets and puts may come from different threads.
 */
package de.rennetia.essentialsplus.features.moderation.ipban;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for IP bans
 */
public class IPBanManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Pretty printing writes the file as an indented JSON object that maps each IP to its ban
     * record.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "ipbans.json";

    private final File ipBansFile;
    /**
     * One record per IP, so banning the same IP again replaces its record.
     */
    private final Map<String, IPBan> ipBans = new ConcurrentHashMap<>();

    public IPBanManager(@Nonnull File dataFolder) {
        this.ipBansFile = new File(dataFolder, FILE_NAME);
        load();
    }

    /**
     * Load all IP bans from the JSON file
     */
    private void load() {
        // A missing file is created at once by saving the still-empty map, which writes {}.
        if (!ipBansFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] No IP bans file found, creating new one.");
            save();
            return;
        }

        try (FileReader reader = new FileReader(ipBansFile)) {
            Type type = new TypeToken<Map<String, IPBan>>(){}.getType();
            Map<String, IPBan> loaded = GSON.fromJson(reader, type);
            // Gson returns null for an empty file, and in that case the map is left as it is.
            if (loaded != null) {
                ipBans.clear();
                ipBans.putAll(loaded);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded " + ipBans.size() + " IP bans.");
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to load IP bans from file!");
        }
    }

    /**
     * Save IP bans to the JSON file
     */
    public void save() {
        try {
            // Creates the data folder on the first save so that opening the writer does not fail
            // on a missing directory.
            if (!ipBansFile.getParentFile().exists()) {
                ipBansFile.getParentFile().mkdirs();
            }

            // FileWriter truncates the file, so each save replaces the file with the full current
            // map.
            try (FileWriter writer = new FileWriter(ipBansFile)) {
                GSON.toJson(ipBans, writer);
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to save IP bans to file!");
        }
    }

    /**
     * Ban an IP address
     */
    public void banIP(@Nonnull String ip, @Nonnull UUID uuid, @Nonnull String username,
                      @Nullable String reason, @Nullable UUID bannedBy, @Nonnull String bannedByName) {
        // Blank or whitespace-only reasons, such as "  ", are stored as the default text.
        if (reason == null || reason.trim().isEmpty()) {
            reason = "No reason specified";
        }

        IPBan ban = new IPBan(ip, uuid, username, reason, System.currentTimeMillis(), bannedBy, bannedByName);
        ipBans.put(ip, ban);
        save();

        LOGGER.at(Level.INFO).log("[EssentialsPlus] IP banned: " + ip + " (Player: " + username + ", Reason: " + reason + ")");
    }

    /**
     * Unban an IP address
     */
    public boolean unbanIP(@Nonnull String ip) {
        // The file is rewritten only when something was removed, and the return value tells the
        // caller which case happened.
        if (ipBans.remove(ip) != null) {
            save();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] IP unbanned: " + ip);
            return true;
        }
        return false;
    }

    /**
     * Check if an IP is banned
     */
    public boolean isBanned(@Nonnull String ip) {
        return ipBans.containsKey(ip);
    }

    /**
     * Get ban information for an IP address
     */
    @Nullable
    public IPBan getBan(@Nonnull String ip) {
        return ipBans.get(ip);
    }

    /**
     * Get the banned IP belonging to a UUID (checks all IPs)
     */
    @Nullable
    public String getBannedIPByUUID(@Nonnull UUID uuid) {
        // Linear scan over every ban. If one UUID has several bans, the first one met in
        // ConcurrentHashMap's unspecified iteration order is returned.
        for (Map.Entry<String, IPBan> entry : ipBans.entrySet()) {
            if (entry.getValue().getUuid().equals(uuid)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Get all IP bans
     */
    @Nonnull
    public Map<String, IPBan> getAllBans() {
        // Copies the entries, so callers can iterate or modify the result without touching the
        // stored map; the IPBan objects themselves are shared.
        return new ConcurrentHashMap<>(ipBans);
    }

    /**
     * Get the number of banned IPs
     */
    public int getBanCount() {
        return ipBans.size();
    }

    /**
     * Clear all IP bans
     */
    public void clearAll() {
        ipBans.clear();
        save();
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] All IP bans have been cleared!");
    }
}
