/*
 * Loads, migrates, holds and writes the server's spawn points, kept as one list in spawns.json in
 * the plugin data directory. load reads the file with Gson and returns a fresh default when the
 * file is missing or unreadable, backing up unreadable files first. It then raises the stored
 * version to the current one and gives each spawn without a valid server UUID the configured one.
 * For data older than 1.18.0 it turns the old main flag into a type and converts an enabled legacy
 * first-join warp into a FIRST_JOIN spawn. The setters go through setSpawn, which swaps out any
 * entry in the same slot, and the ...AndSave variants queue a full rewrite on one background
 * thread.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.DataFileUtils;
import de.rennetia.essentialsplus.common.utils.SemanticVersion;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public class SpawnsManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One daemon worker runs queued saves one at a time in submission order, so an older snapshot
     * cannot overwrite a newer one, and the thread does not keep the JVM alive.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SpawnsManager-SaveThread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Both instance fields are what Gson writes to and reads from spawns.json. Static fields are
     * excluded by Gson's defaults.
     */
    private String version = ConfigManager.CURRENT_VERSION.toString();
    private List<Spawn> spawns = new ArrayList<>();

    public static SpawnsManager load(File pluginDir) {
        File spawnsFile = new File(pluginDir, "spawns.json");

        // A missing file is written at once with the empty default, so the next start finds it.
        if (!spawnsFile.exists()) {
            LOGGER.at(Level.INFO)
                    .log("[EssentialsPlus] spawns.json not found, creating default file..." + pluginDir.getAbsolutePath());
            SpawnsManager defaultSpawns = createDefault();
            defaultSpawns.save(pluginDir);
            return defaultSpawns;
        }

        try (FileReader reader = new FileReader(spawnsFile)) {
            SpawnsManager manager = GSON.fromJson(reader, SpawnsManager.class);

            // Gson returns null for an empty file. This default is neither saved nor backed up, so
            // the bad file stays as it is on disk.
            if (manager == null || manager.version == null) {
                LOGGER.at(Level.SEVERE)
                        .log("[EssentialsPlus] Failed to load spawns.json: Invalid file structure (null or missing version)");
                return createDefault();
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded spawns.json (version: " + manager.version + ")");
            // A legacy two-part "1.0" is widened to "1.0.0" before it is compared with and parsed
            // as a semantic version.
            if (manager.version.equalsIgnoreCase("1.0")) {
                manager.version = "1.0.0";
            }

            // loadedVersion stays at the current version unless the file differs, so the
            // pre-1.18.0 migration only runs for older data. For example, a file at "1.17.2"
            // parses to 1.17.2, is relabelled current, needsSave becomes true and the migration
            // below runs.
            SemanticVersion loadedVersion = ConfigManager.CURRENT_VERSION;
            boolean needsSave = false;
            if (!ConfigManager.CURRENT_VERSION.isEqualTo(manager.version)) {
                loadedVersion = SemanticVersion.parse(manager.version);
                manager.version = ConfigManager.CURRENT_VERSION.toString();
                needsSave = true;
                LOGGER.at(Level.INFO)
                        .log("[EssentialsPlus] Updated spawns.json version to " + ConfigManager.CURRENT_VERSION);
            }

            // Guarantees a non-null list for the loops below and for every later setter and
            // getter.
            if (manager.spawns == null) {
                manager.spawns = new ArrayList<>();
                needsSave = true;
            }

            // Null, blank or malformed server UUIDs are replaced by the UUID from the server
            // network settings.
            String defaultServerUUID = EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid();
            for (Spawn spawn : manager.spawns) {
                if (!isValidUuid(spawn.getServerUuid())) {
                    spawn.setServerUuid(defaultServerUUID);
                    needsSave = true;
                }
            }

            // Every spawn becomes MAIN or WORLD by its old flag. Setting the flag to null drops it
            // from the rewritten JSON, because Gson skips null fields unless serializeNulls is
            // enabled.
            if (loadedVersion.isOlderThan("1.18.0")) {
                for (Spawn spawn : manager.spawns) {
                    if (spawn.isMainSpawn()) {
                        spawn.setType(SpawnType.MAIN);
                    } else {
                        spawn.setType(SpawnType.WORLD);
                    }
                    spawn.setMainSpawn(null);
                    needsSave = true;
                }

                ConfigManager configManager = EssentialsPlus.getConfigManager();
                // Runs only when the legacy teleport is enabled with a non-blank warp name, and it
                // needs the warps manager to be loaded already. In both branches the teleport
                // setting is cleared and the config saved, so the conversion happens at most once.
                if (configManager.getFirstJoin() != null && configManager.getFirstJoin().getTeleport() != null) {
                    ConfigManager.FirstJoinConfig.TeleportConfig teleportConfig = configManager.getFirstJoin().getTeleport();
                    if (teleportConfig.isEnabled()
                            && teleportConfig.getWarpName() != null
                            && !teleportConfig.getWarpName().isBlank()) {
                        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
                        Warp legacyWarp = warpsManager.getWarp(teleportConfig.getWarpName());

                        if (legacyWarp == null) {
                            LOGGER.at(Level.WARNING)
                                    .log("[EssentialsPlus] Legacy firstJoin.teleport warp '" + teleportConfig.getWarpName()
                                            + "' not found. Please set a first-join spawn manually with /setspawn firstjoin.");
                            configManager.getFirstJoin().setTeleport(null);
                            configManager.save(pluginDir);
                        } else {
                            Spawn firstJoinSpawn = new Spawn(
                                    new Vector3d(legacyWarp.getPosition()),
                                    new Rotation3f(legacyWarp.getRotation()),
                                    legacyWarp.getWorld(),
                                    SpawnType.FIRST_JOIN
                            );
                            firstJoinSpawn.setServerUuid(defaultServerUUID);
                            // The spawn is appended directly rather than through setSpawn, so an
                            // existing FIRST_JOIN entry is not replaced.
                            manager.spawns.add(firstJoinSpawn);

                            configManager.getFirstJoin().setTeleport(null);
                            configManager.save(pluginDir);
                            needsSave = true;
                        }
                    }
                }
            }

            // The file is rewritten only when something changed, so an up-to-date file is left
            // untouched.
            if (needsSave) {
                manager.save(pluginDir);
            }

            return manager;
        } catch (IOException e) {
            // Every failure path backs up the file, logs a formatted error block and returns an
            // in-memory default that is not written here.
            String backupName = DataFileUtils.backupCorruptedFile(spawnsFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read spawns.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "spawns.json", backupName, "Failed to read spawns.json (I/O error).");
            return createDefault();
        } catch (JsonSyntaxException e) {
            String backupName = DataFileUtils.backupCorruptedFile(spawnsFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse spawns.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "spawns.json", backupName, "spawns.json contains invalid JSON syntax.");
            return createDefault();
        } catch (Exception e) {
            String backupName = DataFileUtils.backupCorruptedFile(spawnsFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading spawns.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, "spawns.json", backupName, "Unexpected error while loading spawns.json.");
            return createDefault();
        }
    }

    private static SpawnsManager createDefault() {
        SpawnsManager manager = new SpawnsManager();
        manager.version = ConfigManager.CURRENT_VERSION.toString();
        manager.spawns = new ArrayList<>();
        return manager;
    }

    /**
     * True only for strings UUID.fromString accepts. For example, "" and "abc" both give false.
     */
    private static boolean isValidUuid(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Gives case- and whitespace-insensitive group keys: " VIP " and "vip" both become "vip". Null
     * becomes "" so comparisons never hit null.
     */
    private static String normalizeGroup(String groupName) {
        if (groupName == null) {
            return "";
        }
        return groupName.trim().toLowerCase();
    }

    /**
     * Null when no plugin instance is registered, which lets saveAsync skip instead of failing.
     */
    @Nullable
    private File getPluginDir() {
        if (EssentialsPlus.getPlugin() == null) {
            return null;
        }
        return EssentialsPlus.getPlugin().getDataDirectory().toFile();
    }

    /**
     * Overwrites the whole file synchronously. An IOException is only logged, so callers cannot
     * tell that a write failed. The result of mkdirs is ignored, since the writer fails anyway if
     * the directory is missing.
     */
    public void save(File pluginDir) {
        File spawnsFile = new File(pluginDir, "spawns.json");
        try {
            pluginDir.mkdirs();
            try (FileWriter writer = new FileWriter(spawnsFile)) {
                GSON.toJson(this, writer);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved spawns.json (" + spawns.size() + " spawns)");
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save spawns.json: " + e.getMessage());
        }
    }

    /**
     * Returns at once. The list is serialized when the task runs, not when it is queued, so
     * changes made in between are included.
     */
    public void saveAsync() {
        File pluginDir = getPluginDir();
        if (pluginDir == null) {
            LOGGER.at(Level.WARNING)
                    .log("[EssentialsPlus] Could not save spawns asynchronously: plugin instance is not available.");
            return;
        }
        SAVE_EXECUTOR.submit(() -> save(pluginDir));
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the live list, so callers that edit it bypass setSpawn's one-per-slot replacement.
     */
    public List<Spawn> getSpawns() {
        return spawns;
    }

    /**
     * Returns the first matching WORLD spawn. A null worldUuid matches WORLD spawns whose world is
     * null, through Objects.equals.
     */
    public Spawn getSpawnByWorld(UUID worldUuid) {
        return spawns.stream()
                .filter(spawn -> spawn.getType() == SpawnType.WORLD)
                .filter(spawn -> Objects.equals(spawn.getWorld(), worldUuid))
                .findFirst()
                .orElse(null);
    }

    public Spawn getMainSpawn() {
        return spawns.stream()
                .filter(spawn -> spawn.getType() == SpawnType.MAIN)
                .findFirst()
                .orElse(null);
    }

    /**
     * Overwrites the given spawn's type before storing it, so the caller's object is changed.
     */
    public void setMainSpawn(Spawn spawn) {
        spawn.setType(SpawnType.MAIN);
        setSpawn(spawn);
    }

    public Spawn getFirstJoinSpawn() {
        return spawns.stream()
                .filter(spawn -> spawn.getType() == SpawnType.FIRST_JOIN)
                .findFirst()
                .orElse(null);
    }

    public void setFirstJoinSpawn(Spawn spawn) {
        spawn.setType(SpawnType.FIRST_JOIN);
        setSpawn(spawn);
    }

    /**
     * A null or blank name returns null rather than matching group spawns with an empty name.
     */
    public Spawn getGroupSpawn(String groupName) {
        if (groupName == null || groupName.isBlank()) {
            return null;
        }

        String normalized = normalizeGroup(groupName);

        return spawns.stream()
                .filter(spawn -> spawn.getType() == SpawnType.GROUP)
                .filter(spawn -> normalized.equals(normalizeGroup(spawn.getGroup())))
                .findFirst()
                .orElse(null);
    }

    /**
     * LinkedHashMap keeps list order. If two entries share a world, the later one wins here, while
     * getSpawnByWorld returns the earlier one.
     */
    public Map<UUID, Spawn> getWorldSpawns() {
        Map<UUID, Spawn> result = new LinkedHashMap<>();

        for (Spawn spawn : spawns) {
            if (spawn.getType() == SpawnType.WORLD && spawn.getWorld() != null) {
                result.put(spawn.getWorld(), spawn);
            }
        }

        return result;
    }

    /**
     * Keys are normalized names, so entries differing only in case or padding collapse into one,
     * with the last one kept.
     */
    public Map<String, Spawn> getGroupSpawns() {
        Map<String, Spawn> result = new LinkedHashMap<>();

        for (Spawn spawn : spawns) {
            if (spawn.getType() == SpawnType.GROUP && spawn.getGroup() != null) {
                result.put(normalizeGroup(spawn.getGroup()), spawn);
            }
        }

        return result;
    }

    /**
     * Removes whatever holds the same slot, then appends. A WORLD spawn without a world or a GROUP
     * spawn without a name is ignored. For example, with "vip" stored, a new spawn for " VIP "
     * normalizes to "vip", removes the old entry, and is stored under "vip".
     */
    public void setSpawn(Spawn spawn) {
        if (spawn == null || spawn.getType() == null) {
            return;
        }

        switch (spawn.getType()) {
            case MAIN -> spawns.removeIf(s -> s.getType() == SpawnType.MAIN);
            case FIRST_JOIN -> spawns.removeIf(s -> s.getType() == SpawnType.FIRST_JOIN);
            case WORLD -> {
                if (spawn.getWorld() == null) {
                    return;
                }
                spawns.removeIf(s -> s.getType() == SpawnType.WORLD
                        && Objects.equals(s.getWorld(), spawn.getWorld()));
            }
            case GROUP -> {
                if (spawn.getGroup() == null || spawn.getGroup().isBlank()) {
                    return;
                }

                String normalized = normalizeGroup(spawn.getGroup());
                spawns.removeIf(s -> s.getType() == SpawnType.GROUP
                        && normalized.equals(normalizeGroup(s.getGroup())));
                // The stored name is normalized so later lookups, map keys and removals match it.
                spawn.setGroup(normalized);
            }
            // DEFAULT spawns are never stored.
            case DEFAULT -> {
                return;
            }
            // Any other type is appended with no replacement.
            default -> {
            }
        }

        spawns.add(spawn);
    }

    public void setMainSpawnAndSave(Spawn spawn) {
        setMainSpawn(spawn);
        saveAsync();
    }

    public void setFirstJoinSpawnAndSave(Spawn spawn) {
        setFirstJoinSpawn(spawn);
        saveAsync();
    }

    /**
     * A null or blank groupName normalizes to "", which setSpawn then rejects, so nothing is
     * stored.
     */
    public void setGroupSpawn(String groupName, Spawn spawn) {
        spawn.setType(SpawnType.GROUP);
        spawn.setGroup(normalizeGroup(groupName));
        setSpawn(spawn);
    }

    public void setGroupSpawnAndSave(String groupName, Spawn spawn) {
        setGroupSpawn(groupName, spawn);
        saveAsync();
    }

    /**
     * A null worldUuid makes setSpawn drop the spawn.
     */
    public void setWorldSpawn(UUID worldUuid, Spawn spawn) {
        spawn.setType(SpawnType.WORLD);
        spawn.setWorld(worldUuid);
        setSpawn(spawn);
    }

    public void setWorldSpawnAndSave(UUID worldUuid, Spawn spawn) {
        setWorldSpawn(worldUuid, spawn);
        saveAsync();
    }

    /**
     * Removes every WORLD entry for the world, including duplicates. Returns true if at least one
     * was removed.
     */
    public boolean removeSpawn(UUID worldUuid) {
        return spawns.removeIf(spawn -> spawn.getType() == SpawnType.WORLD
                && Objects.equals(spawn.getWorld(), worldUuid));
    }

    /**
     * Saves only when something was removed, avoiding needless writes.
     */
    public boolean removeSpawnAndSave(UUID worldUuid) {
        boolean removed = removeSpawn(worldUuid);
        if (removed) {
            saveAsync();
        }
        return removed;
    }

    public boolean removeMainSpawn() {
        return spawns.removeIf(spawn -> spawn.getType() == SpawnType.MAIN);
    }

    public boolean removeMainSpawnAndSave() {
        boolean removed = removeMainSpawn();
        if (removed) {
            saveAsync();
        }
        return removed;
    }

    public boolean removeFirstJoinSpawn() {
        return spawns.removeIf(spawn -> spawn.getType() == SpawnType.FIRST_JOIN);
    }

    public boolean removeFirstJoinSpawnAndSave() {
        boolean removed = removeFirstJoinSpawn();
        if (removed) {
            saveAsync();
        }
        return removed;
    }

    /**
     * A null or blank name normalizes to "", which matches GROUP spawns whose group is null or
     * blank.
     */
    public boolean removeGroupSpawn(String groupName) {
        String normalized = normalizeGroup(groupName);
        return spawns.removeIf(spawn -> spawn.getType() == SpawnType.GROUP
                && normalized.equals(normalizeGroup(spawn.getGroup())));
    }

    public boolean removeGroupSpawnAndSave(String groupName) {
        boolean removed = removeGroupSpawn(groupName);
        if (removed) {
            saveAsync();
        }
        return removed;
    }

    public boolean spawnExists(UUID worldUuid) {
        return getSpawnByWorld(worldUuid) != null;
    }

    public boolean hasMainSpawn() {
        return getMainSpawn() != null;
    }

    public boolean hasFirstJoinSpawn() {
        return getFirstJoinSpawn() != null;
    }

    /**
     * Names are unique and normalized because they come from the map keys, and they are sorted in
     * natural string order.
     */
    public List<String> getGroupSpawnNames() {
        return getGroupSpawns().keySet().stream().sorted().collect(Collectors.toList());
    }
}
