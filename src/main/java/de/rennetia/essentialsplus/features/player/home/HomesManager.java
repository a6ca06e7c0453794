package de.rennetia.essentialsplus.features.player.home;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.DataFileUtils;
import de.rennetia.essentialsplus.common.utils.SemanticVersion;
import de.rennetia.essentialsplus.core.ConfigManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Manages a collection of homes loaded from homes.json
 * Uses asynchronous saving to avoid blocking the main thread.
 */
public class HomesManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Single-thread executor for async file operations
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // A single worker runs saves in submission order, so the newest snapshot is always the one
        // written last.
        Thread thread = new Thread(r, "HomesManager-SaveThread");
        // A daemon thread does not keep the JVM alive, so a save still queued at shutdown may
        // never run.
        thread.setDaemon(true);
        return thread;
    });

    private String version;
    private List<Home> homes;

    /**
     * Gson builds instances through this no-argument constructor, so a file that omits version or
     * homes keeps these defaults instead of null.
     */
    public HomesManager() {
        this.version = ConfigManager.CURRENT_VERSION.toString();
        this.homes = new ArrayList<>();
    }

    /**
     * Load homes from homes.json or create default if not exists
     * This operation is done synchronously.
     * <p>
     * Recovery behavior:
     * - If homes.json exists but contains invalid JSON → backup corrupt file, create fresh defaults
     * - If file cannot be read (I/O error) → backup file, log error, return default manager
     * - Missing server UUIDs are filled in with the configured server UUID
     */
    public static HomesManager load(File pluginDir) {
        File homesFile = new File(pluginDir, "homes.json");

        if (!homesFile.exists()) {
            LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] homes.json not found, creating default file..." + pluginDir.getAbsolutePath());
            HomesManager defaultHomes = createDefault();
            defaultHomes.save(pluginDir);
            return defaultHomes;
        }

        try (FileReader reader = new FileReader(homesFile)) {
            HomesManager loaded = GSON.fromJson(reader, HomesManager.class);

            // An empty file parses to null. Here the file is neither backed up nor overwritten; it
            // stays until the next save replaces it.
            if (loaded == null || loaded.version == null) {
                LOGGER.at(java.util.logging.Level.SEVERE).log("[EssentialsPlus] Failed to load homes.json: Invalid file structure (null or missing version)");
                return createDefault();
            }

            LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] Loaded homes.json (version: " + loaded.version + ")");

            // Handle legacy 1.0 format
            if (loaded.version.equalsIgnoreCase("1.0")) {
                // Normalized before comparing, so the legacy two-part value is compared and parsed
                // as "1.0.0".
                loaded.version = "1.0.0";
            }

            SemanticVersion loadedVersion = ConfigManager.CURRENT_VERSION;
            boolean needsSave = false;

            if (!ConfigManager.CURRENT_VERSION.isEqualTo(loaded.version)) {
                loadedVersion = SemanticVersion.parse(loaded.version);
                // Ensure version is set to current
                loaded.version = ConfigManager.CURRENT_VERSION.toString();
                needsSave = true;
                LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] Updated config version to " + ConfigManager.CURRENT_VERSION);
            }

            // Migrate missing server_uuid fields
            String defaultServerUUID = EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid();
            for (Home home : loaded.homes) {
                // Both null and empty count as missing and take the configured server UUID.
                if (home.getServerUuid() == null || home.getServerUuid().isEmpty()) {
                    home.setServerUuid(defaultServerUUID);
                    needsSave = true;
                }
            }

            // Save if any changes were made
            if (needsSave) {
                // This write runs on the calling thread, so migrated data is on disk before load
                // returns.
                loaded.save(pluginDir);
            }

            return loaded;

        } catch (IOException e) {
            // I/O error - backup file and return default manager (graceful degradation)
            String backupName = DataFileUtils.backupCorruptedFile(homesFile);
            LOGGER.at(java.util.logging.Level.SEVERE).log("[EssentialsPlus] Failed to read homes.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "homes.json", backupName, "Failed to read homes.json (I/O error).");
            return createDefault();
        } catch (JsonSyntaxException e) {
            // JSON parse error - backup corrupt file and create default
            String backupName = DataFileUtils.backupCorruptedFile(homesFile);
            LOGGER.at(java.util.logging.Level.SEVERE).log("[EssentialsPlus] Failed to parse homes.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "homes.json", backupName, "homes.json contains invalid JSON syntax.");
            return createDefault();
        } catch (Exception e) {
            // Unexpected error - backup and create default
            String backupName = DataFileUtils.backupCorruptedFile(homesFile);
            LOGGER.at(java.util.logging.Level.SEVERE).log("[EssentialsPlus] Unexpected error loading homes.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "homes.json", backupName, "Unexpected error while loading homes.json.");
            return createDefault();
        }
    }

    /**
     * Create a default homes.json
     */
    private static HomesManager createDefault() {
        HomesManager manager = new HomesManager();
        manager.version = ConfigManager.CURRENT_VERSION.toString();
        manager.homes = new ArrayList<>();
        return manager;
    }

    /**
     * Save homes.json to disk (synchronous)
     */
    public void save(File pluginDir) {
        File homesFile = new File(pluginDir, "homes.json");

        try {
            // The result is ignored. If the directory cannot be created, the FileWriter below
            // throws and the failure is only logged.
            pluginDir.mkdirs();

            // FileWriter truncates the file, so every save rewrites the whole list.
            try (FileWriter writer = new FileWriter(homesFile)) {
                GSON.toJson(this, writer);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved homes.json (" + homes.size() + " homes)");
            }
        } catch (IOException e) {
            // Failures are only logged. Callers, including queued async saves, never learn that
            // the write did not happen.
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save homes.json: " + e.getMessage());
        }
    }

    /**
     * Save homes.json asynchronously (non-blocking)
     * Preferred for normal operations to avoid blocking the main thread.
     * 
     * @param pluginDir The plugin data directory
     */
    public void saveAsync(File pluginDir) {
        HomesManager snapshot = new HomesManager();
        snapshot.version = version;
        // Only the list is copied, not the Home objects, so adds and removes after this call
        // cannot change what gets written, but edits to an existing Home still can.
        snapshot.homes = new ArrayList<>(homes);
        SAVE_EXECUTOR.submit(() -> {
            snapshot.save(pluginDir);
        });
    }

    public String getVersion() {
        return version;
    }

    public List<Home> getHomes() {
        // This is the live list. Changes made through it are written only by a later save.
        return homes;
    }

    /**
     * Get all homes belonging to a specific player
     */
    public List<Home> getHomesByPlayer(UUID playerUuid) {
        return homes.stream()
                .filter(home -> home.getUuid().equals(playerUuid))
                .collect(Collectors.toList());
    }

    /**
     * Get a specific home by player UUID and home name
     */
    public Home getHome(UUID playerUuid, String name) {
        // Names match case-insensitively. If several homes match, the first in list order wins.
        return homes.stream()
                .filter(home -> home.getUuid().equals(playerUuid) && home.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Add a new home to memory (does not save to file)
     */
    public void addHome(Home home) {
        // There is no duplicate check. A second "Base" next to "base" is kept, and getHome returns
        // the earlier one.
        homes.add(home);
    }
    
    /**
     * Add a new home to memory and save asynchronously
     * 
     * @param home The home to add
     * @param pluginDir The plugin data directory
     */
    public void addHome(Home home, File pluginDir) {
        homes.add(home);
        saveAsync(pluginDir);
    }

    /**
     * Remove a home from memory (does not save to file)
     */
    public boolean removeHome(UUID playerUuid, String name) {
        // Every case-insensitive match is removed, not just the first.
        return homes.removeIf(home -> 
                home.getUuid().equals(playerUuid) && home.getName().equalsIgnoreCase(name));
    }
    
    /**
     * Remove a home and save asynchronously
     * 
     * @param playerUuid The player's UUID
     * @param name The home name
     * @param pluginDir The plugin data directory
     * @return true if the home was removed
     */
    public boolean removeHome(UUID playerUuid, String name, File pluginDir) {
        boolean removed = homes.removeIf(home -> 
                home.getUuid().equals(playerUuid) && home.getName().equalsIgnoreCase(name));
        if (removed) {
            // Nothing is saved when no home matched.
            saveAsync(pluginDir);
        }
        return removed;
    }

    /**
     * Check if a home exists
     */
    public boolean homeExists(UUID playerUuid, String name) {
        return getHome(playerUuid, name) != null;
    }

    /**
     * Get all home names for a player (case-insensitive stored as provided)
     */
    public @Nonnull Set<String> getHomeNames(@Nonnull UUID uuid) {
        // Names keep their stored casing, so "Base" and "base" both appear. A null name makes
        // toUnmodifiableSet throw.
        return getHomesByPlayer(uuid).stream()
                .map(Home::getName)
                .collect(Collectors.toUnmodifiableSet());
    }
}
