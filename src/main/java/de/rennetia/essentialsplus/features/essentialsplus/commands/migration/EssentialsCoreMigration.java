/*
 * Converts another mod's JSON data (warps, per-player homes and one spawn point) into this
 * plugin's Warp, Home and Spawn objects. Each migrate method resolves its file against
 * migrationSourceDir, parses it with the shared Gson into the private data classes, and turns each
 * world name into a world UUID with getWorldUuidByName, dropping any entry whose world comes back
 * null. Positions are copied from x, y and z, and rotations are built from pitch and yaw with a
 * zero third component. A missing file or empty JSON gives an empty list. Read or parse errors
 * propagate from the warp and spawn methods, while each player file in the home method is guarded
 * on its own.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.joml.Vector3d;

/**
 * Migration for EssentialsCore templated data
 *
 * JSON-based mod. Stores homes per-player in players/{UUID}.json.
 * Warps are stored in warps.json.
 * Spawn is stored in spawn.json.
 */
public class EssentialsCoreMigration extends ModMigration {

    public static final String MOD_NAME = "EssentialsCore";
    public static final String MOD_DIR = "com.modauthor_Essentials";

    /**
     * Shared by all three JSON readers. Only fromJson is called here, so pretty printing has no
     * effect on parsing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public EssentialsCoreMigration() {
        // The base class gets the directory name and the display name, and every file below is
        // resolved against migrationSourceDir.
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        List<Warp> warps = new ArrayList<>();
        File warpsFile = new File(migrationSourceDir, "warps.json");

        // A missing file is not an error: the caller gets an empty list and the other migrations
        // can still run.
        if (!warpsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] warps.json not found");
            return warps;
        }

        try (FileReader reader = new FileReader(warpsFile)) {
            // The anonymous TypeToken subclass keeps the generic Map type that erasure would
            // otherwise lose. Each top-level key becomes a warp name, so {"shop": {"world": "w",
            // "x": 1, ...}} yields a Warp named "shop".
            Type type = new TypeToken<Map<String, EssentialsCoreLocationData>>(){}.getType();
            Map<String, EssentialsCoreLocationData> warpData = GSON.fromJson(reader, type);

            // Gson returns null when the reader is already at end of input, for example for a
            // zero-length file.
            if (warpData == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] warps.json is empty");
                return warps;
            }

            for (Map.Entry<String, EssentialsCoreLocationData> entry : warpData.entrySet()) {
                String name = entry.getKey();
                EssentialsCoreLocationData data = entry.getValue();

                UUID worldUuid = getWorldUuidByName(data.world);
                // An unresolved world skips only this warp, and the loop carries on with the rest.
                if (worldUuid == null) {
                    LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Unknown world: " + data.world + " for warp: " + name);
                    continue;
                }

                Vector3d position = new Vector3d(data.x, data.y, data.z);
                // Pitch goes first and yaw second, the same order used for homes and spawn below;
                // the source has no third angle, so it is 0.
                Rotation3f rotation = new Rotation3f(data.pitch, data.yaw, 0f);

                Warp warp = new Warp(name, position, rotation, worldUuid);
                warps.add(warp);
            }

            LOGGER.at(Level.INFO).log("[EssentialsCore Migration] Loaded " + warps.size() + " warps");
        }

        return warps;
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        List<Home> homes = new ArrayList<>();
        File playersDir = new File(migrationSourceDir, "players");

        // Both checks are needed, because a plain file named players would pass exists() but
        // cannot be listed.
        if (!playersDir.exists() || !playersDir.isDirectory()) {
            LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] players/ directory not found");
            return homes;
        }

        // Only names ending in .json are listed. listFiles returns null if the directory cannot be
        // read, which the next check handles.
        File[] playerFiles = playersDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (playerFiles == null || playerFiles.length == 0) {
            LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] No player files found");
            return homes;
        }

        for (File playerFile : playerFiles) {
            try {
                // Extract UUID from filename (e.g., "abc123...xyz.json" -> "abc123...xyz")
                String fileName = playerFile.getName();
                // Strips the five characters of ".json", so a 41-character name leaves the
                // 36-character UUID text. A name that is not a UUID makes fromString throw, and
                // the catch below then skips this file.
                String uuidString = fileName.substring(0, fileName.length() - 5); // Remove .json
                UUID playerUuid = UUID.fromString(uuidString);

                try (FileReader reader = new FileReader(playerFile)) {
                    EssentialsCorePlayerData playerData = GSON.fromJson(reader, EssentialsCorePlayerData.class);

                    // A player file without a homes object is skipped without a log entry.
                    if (playerData == null || playerData.homes == null) {
                        continue;
                    }

                    for (Map.Entry<String, EssentialsCoreLocationData> entry : playerData.homes.entrySet()) {
                        String name = entry.getKey();
                        EssentialsCoreLocationData data = entry.getValue();

                        UUID worldUuid = getWorldUuidByName(data.world);
                        if (worldUuid == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Unknown world: " + data.world + " for home: " + name + " (player: " + playerUuid + ")");
                            continue;
                        }

                        Vector3d position = new Vector3d(data.x, data.y, data.z);
                        Rotation3f rotation = new Rotation3f(data.pitch, data.yaw, 0f);

                        // The owner UUID comes from the file name, not from anything inside the
                        // file.
                        Home home = new Home(playerUuid, name, position, rotation, worldUuid);
                        homes.add(home);
                    }
                }

            } catch (Exception e) {
                // Any failure in one file (bad name, unreadable file, malformed JSON) is logged
                // and the loop moves on. Homes already added from that file before the failure
                // stay in the list.
                LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Failed to read player file: " + playerFile.getName(), e);
            }
        }

        // The file count includes files that failed or had no homes, so it can be larger than the
        // number of players actually migrated.
        LOGGER.at(Level.INFO).log("[EssentialsCore Migration] Loaded " + homes.size() + " homes from " + playerFiles.length + " player files");
        return homes;
    }

    @Override
    public List<Spawn> migrateSpawns() throws Exception {
        List<Spawn> spawns = new ArrayList<>();
        File spawnFile = new File(migrationSourceDir, "spawn.json");

        if (!spawnFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsCore Migration] spawn.json not found - skipping");
            return spawns;
        }

        try (FileReader reader = new FileReader(spawnFile)) {
            // Unlike warps.json, this file is one location object rather than a name-keyed map, so
            // at most one spawn is produced.
            EssentialsCoreLocationData spawnData = GSON.fromJson(reader, EssentialsCoreLocationData.class);

            if (spawnData == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] spawn.json is empty");
                return spawns;
            }

            UUID worldUuid = getWorldUuidByName(spawnData.world);
            if (worldUuid == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Unknown world: " + spawnData.world + " for spawn");
                return spawns;
            }

            Vector3d position = new Vector3d(spawnData.x, spawnData.y, spawnData.z);
            Rotation3f rotation = new Rotation3f(spawnData.pitch, spawnData.yaw, 0f);

            // The migrated spawn is always registered as the MAIN spawn type.
            Spawn spawn = new Spawn(position, rotation, worldUuid, SpawnType.MAIN);
            spawns.add(spawn);

            LOGGER.at(Level.INFO).log("[EssentialsCore Migration] Loaded spawn location from spawn.json");
        }

        return spawns;
    }

    @Override
    public int migrateKits() throws Exception {
        File kitsFile = new File(migrationSourceDir, "kits.toml");

        if (!kitsFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsCore Migration] kits.toml not found - skipping");
            return 0;
        }

        // Kit migration requires TOML parsing - not yet implemented
        LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Found kits.toml - automatic kit migration not implemented yet!");
        LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] Please review and manually migrate kits from: " + kitsFile.getAbsolutePath());
        LOGGER.at(Level.WARNING).log("[EssentialsCore Migration] TOML format requires manual conversion to JSON format.");

        return 0;
    }

    /**
     * POJO for EssentialsCore location/warp JSON format
     */
    private static class EssentialsCoreLocationData {
        /**
         * Gson fills these fields by matching JSON key names. A missing numeric key leaves 0, and
         * a missing world leaves null.
         */
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        Long createdAt; // Optional
    }

    /**
     * POJO for EssentialsCore player file format
     */
    private static class EssentialsCorePlayerData {
        /**
         * Keyed by home name, and each value uses the same shape as a warp entry.
         */
        Map<String, EssentialsCoreLocationData> homes;
        Map<String, Long> kitCooldowns;
    }
}
