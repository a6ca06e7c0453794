/*
 * Converts the warps.json of a KG WarpSystem folder into this plugin's Warp objects, resolving
 * each entry's world name to a world UUID through getWorldUuidByName. Entries are parsed with a
 * shared Gson instance into a private holder class. A missing or empty file gives an empty list, a
 * bad entry is logged and skipped, and a read or parse failure is logged and rethrown.
 * migrateHomes always returns an empty list and only writes a log line.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.features.player.home.Home;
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

public class KGWarpsMigration extends ModMigration {
    public static final String MOD_NAME = "WarpSystem";
    public static final String MOD_DIR = "KG_WarpSystem";

    /**
     * Built without options, so JSON keys must equal the holder field names, and keys with no
     * matching field are ignored.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public KGWarpsMigration() {
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        // KG WarpSystem stores warps in a single warps.json file
        // Structure: map of warp name to an entry with the fields:
        // name, worldName, x, y, z, pitch, yaw, creatorUuid, creatorName, createdAt

        File warpsFile = new File(migrationSourceDir, "warps.json");

        if (!warpsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps.json found for KGWarps migration");
            return new ArrayList<>();
        }

        List<Warp> migratedWarps = new ArrayList<>();

        try (FileReader reader = new FileReader(warpsFile)) {
            // Parse the warps.json file
            Type type = new TypeToken<Map<String, KGWarpsWarpData>>(){}.getType();
            // The map key, not the entry's own name field, becomes the warp's name. A field absent
            // from an entry keeps its Java default, such as 0.0 for a coordinate or null for
            // worldName.
            Map<String, KGWarpsWarpData> kgWarpsWarps = GSON.fromJson(reader, type);

            // Null covers an empty file, for which Gson returns null instead of a map.
            if (kgWarpsWarps == null || kgWarpsWarps.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps found in KGWarps warps.json");
                return migratedWarps;
            }

            for (Map.Entry<String, KGWarpsWarpData> entry : kgWarpsWarps.entrySet()) {
                String warpName = entry.getKey();
                KGWarpsWarpData warpData = entry.getValue();

                // An exception from one entry, for example a null entry value, is caught below, so
                // only that warp is dropped.
                try {
                    // Get world UUID from world name
                    UUID worldUuid = getWorldUuidByName(warpData.worldName);
                    // An unresolved world name skips this warp instead of failing the whole run.
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warpName + "' - could not resolve world: " + warpData.worldName);
                        continue;
                    }

                    // Create warp with converted coordinates
                    Vector3d position = new Vector3d(warpData.x, warpData.y, warpData.z);
                    com.hypixel.hytale.math.vector.Rotation3f rotation = new com.hypixel.hytale.math.vector.Rotation3f(
                            warpData.pitch,
                            warpData.yaw,
                            0f  // KGWarps doesn't have roll, so default to 0
                    );

                    Warp warp = new Warp(
                            warpName,
                            position,
                            rotation,
                            worldUuid
                    );

                    migratedWarps.add(warp);
                    // creatorName appears only in this log line and prints as null when the key is
                    // absent.
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated warp: " + warpName + " (created by " + warpData.creatorName + ")");
                } catch (Exception e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate warp '" + warpName + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading KGWarps warps.json: " + e.getMessage(), e);
            // Rethrown so the caller sees the failure. Warps converted so far in this call are
            // lost with the local list.
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedWarps.size() + " warps from KGWarps");
        return migratedWarps;
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        // KG WarpSystem does not have home functionality, so return empty list
        LOGGER.at(Level.INFO).log("[EssentialsPlus] KGWarps does not support homes - skipping home migration");
        return new ArrayList<>();
    }

    // Internal data class to hold KGWarps format data
    private static class KGWarpsWarpData {
        String name;
        String worldName;
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
        String creatorUuid;
        String creatorName;
        /**
         * Stored as a long and stays 0 when the key is absent from the entry.
         */
        long createdAt;
    }
}
