package de.rennetia.essentialsplus.features.teleportation.warp;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Manages warps.json persistence (Load/Save).
 * 
 * Stored in warps.json in the plugin directory.
 */
public class WarpsManager {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One daemon thread runs saves one at a time in submission order; because it is a daemon, the
     * JVM does not wait for queued saves at exit.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WarpsManager-SaveThread");
        t.setDaemon(true);
        return t;
    });
    
    /**
     * Gson serializes only these two instance fields as the JSON keys; the static fields are
     * skipped.
     */
    private String version = ConfigManager.CURRENT_VERSION.toString();
    private List<Warp> warps = new ArrayList<>();
    
    /**
     * Loads warps configuration from warps.json.
     * If file doesn't exist, creates default configuration.
     * 
     * @param pluginDir Plugin directory path
     * @return Loaded or default WarpsManager
     */
    public static WarpsManager load(File pluginDir) {
        File file = new File(pluginDir, "warps.json");
        
        if (!file.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] warps.json not found, creating default file..." + pluginDir.getAbsolutePath());
            WarpsManager defaultRegistry = createDefault();
            defaultRegistry.save(pluginDir);
            return defaultRegistry;
        }
        
        try (FileReader reader = new FileReader(file)) {
            // Gson builds this through the no-arg constructor, so a missing "warps" key keeps the
            // empty list, while an explicit null leads to a NullPointerException in the loop
            // below. An empty file yields null.
            WarpsManager loaded = GSON.fromJson(reader, WarpsManager.class);
            
            // This path returns a default without backing up or saving, so warps.json is left
            // as-is until the next save overwrites it.
            if (loaded == null || loaded.version == null) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load warps.json: Invalid file structure (null or missing version)");
                return createDefault();
            }
            
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded warps.json (version: " + loaded.version + ")");
            
            // Convert legacy format "1.0" to semantic "1.0.0"
            if (loaded.version.equalsIgnoreCase("1.0")) {
                // Normalized before the comparison below, so a "1.0" file is compared as "1.0.0".
                loaded.version = "1.0.0";
            }
            
            // Check for version upgrade
            SemanticVersion currentVersion = ConfigManager.CURRENT_VERSION;
            boolean needsSave = false;
            if (!ConfigManager.CURRENT_VERSION.isEqualTo(loaded.version)) {
                SemanticVersion loadedVersion = SemanticVersion.parse(loaded.version);
                loaded.version = ConfigManager.CURRENT_VERSION.toString();
                needsSave = true;
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Updated warps.json version to " + ConfigManager.CURRENT_VERSION.toString());
            }
            
            // Get default server UUID from config
            String defaultServerUUID = EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid();
            
            // Check each warp individually and add missing properties
            for (Warp warp : loaded.warps) {
                // Warps without a server UUID are assigned to this server, and the file is
                // rewritten.
                if (warp.getServerUuid() == null || warp.getServerUuid().isEmpty()) {
                    warp.setServerUuid(defaultServerUUID);
                    needsSave = true;
                }
            }
            
            // Save if any updates were made
            if (needsSave) {
                // Synchronous write during load, so upgraded fields are on disk before the manager
                // is used.
                loaded.save(pluginDir);
            }
            
            return loaded;
            
        } catch (IOException e) {
            // Backup corrupted file
            String backupName = DataFileUtils.backupCorruptedFile(file);
            
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read warps.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "warps.json", backupName, 
                "Failed to read warps.json (I/O error).");
            
            return createDefault();
            
        } catch (JsonSyntaxException e) {
            // Backup corrupted file
            String backupName = DataFileUtils.backupCorruptedFile(file);
            
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse warps.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "warps.json", backupName, 
                "warps.json contains invalid JSON syntax.");
            
            return createDefault();
            
        } catch (Exception e) {
            // Catch all other exceptions (NullPointerException, etc.)
            String backupName = DataFileUtils.backupCorruptedFile(file);
            
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading warps.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "warps.json", backupName, 
                "Unexpected error while loading warps.json.");
            
            return createDefault();
        }
    }
    
    /**
     * Creates a default warps configuration.
     * 
     * @return Default WarpsManager instance
     */
    private static WarpsManager createDefault() {
        WarpsManager defaultWarps = new WarpsManager();
        defaultWarps.version = ConfigManager.CURRENT_VERSION.toString();
        defaultWarps.warps = new ArrayList<>();
        return defaultWarps;
    }
    
    /**
     * Saves warps configuration to warps.json (synchronously).
     * 
     * @param pluginDir Plugin directory path
     */
    public synchronized void save(File pluginDir) {
        File file = new File(pluginDir, "warps.json");
        
        try {
            // The result is ignored; if the directory cannot be created, FileWriter throws and the
            // error is logged below.
            pluginDir.mkdirs();
            
            // Opening the writer truncates warps.json before any JSON is written.
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(this, writer);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved warps.json (" + warps.size() + " warps)");
            }
            
        } catch (IOException e) {
            // Only logged; callers cannot tell that the save failed.
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save warps.json: " + e.getMessage());
        }
    }
    
    /**
     * Saves warps configuration to warps.json (asynchronously).
     * Does not block the calling thread.
     * 
     * @param pluginDir Plugin directory path
     */
    public void saveAsync(File pluginDir) {
        // Writes whatever the list holds when the task runs, not when it was queued.
        SAVE_EXECUTOR.submit(() -> save(pluginDir));
    }
    
    /**
     * Gets the configuration version.
     * 
     * @return Version string
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Gets all warps.
     * 
     * @return List of warps
     */
    public List<Warp> getWarps() {
        // Returns the backing list itself, outside the lock.
        return warps;
    }
    
    /**
     * Gets a warp by name.
     * 
     * @param name Warp name
     * @return Warp or null if not found
     */
    public synchronized Warp getWarp(String name) {
        // Matching ignores case; if names collide, the first in list order wins.
        return warps.stream()
            .filter(w -> w.getName().equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Adds a new warp to the list.
     * Does NOT automatically save to disk.
     * 
     * @param warp Warp to add
     */
    public synchronized void addWarp(Warp warp) {
        warps.add(warp);
    }
    
    /**
     * Adds a new warp and saves to disk (asynchronously).
     * 
     * @param warp Warp to add
     * @param pluginDir Plugin directory path
     */
    public synchronized void addWarp(Warp warp, File pluginDir) {
        warps.add(warp);
        // The queued save cannot take the lock until this method returns, so it sees the added
        // warp.
        saveAsync(pluginDir);
    }
    
    /**
     * Removes a warp from the list.
     * Does NOT automatically save to disk.
     * 
     * @param name Name of the warp to remove
     * @return true if warp was found and removed
     */
    public synchronized boolean removeWarp(String name) {
        // Removes every entry whose name matches ignoring case, not just the first.
        return warps.removeIf(w -> w.getName().equalsIgnoreCase(name));
    }
    
    /**
     * Removes a warp and saves to disk (asynchronously).
     * 
     * @param name Name of the warp to remove
     * @param pluginDir Plugin directory path
     * @return true if warp was found and removed
     */
    public synchronized boolean removeWarp(String name, File pluginDir) {
        boolean removed = warps.removeIf(w -> w.getName().equalsIgnoreCase(name));
        if (removed) {
            saveAsync(pluginDir);
        }
        return removed;
    }
    
    /**
     * Checks if a warp exists.
     * 
     * @param name Warp name
     * @return true if warp exists
     */
    public boolean warpExists(String name) {
        return getWarp(name) != null;
    }
    
    /**
     * Gets all warp names.
     * 
     * @return List of warp names
     */
    public synchronized List<String> getWarpNames() {
        return warps.stream()
            .map(Warp::getName)
            .collect(Collectors.toList());
    }
}
