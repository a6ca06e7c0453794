/*
 * Converts the warps.json of a KuksoHyWarps folder into Warp objects by walking a Gson JsonObject
 * tree instead of binding to a holder class. The file needs a top-level "Warps" object whose
 * members are warp objects with Name, WorldUuid, X, Y, Z, Yaw and Pitch. The world comes straight
 * from WorldUuid, so no name lookup happens. A missing file or Warps section gives an empty list,
 * a bad warp is logged and skipped, and a read or parse failure is logged and rethrown.
 * migrateHomes always returns an empty list.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.joml.Vector3d;

public class KuksoHyWarpsMigration extends ModMigration {
    public static final String MOD_NAME = "KuksoHyWarps";
    public static final String MOD_DIR = "KuksoHyWarps";

    private static final String WARPS_FILE = "warps.json";

    public KuksoHyWarpsMigration() {
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        List<Warp> warps = new ArrayList<>();
        File warpsFile = new File(migrationSourceDir, WARPS_FILE);

        if (!warpsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] KuksoHyWarps " + WARPS_FILE + " file not found at: " + warpsFile.getAbsolutePath());
            return warps;
        }

        try (FileReader reader = new FileReader(warpsFile)) {
            Gson gson = new Gson();
            // Returns null for an empty file, which the next check treats like a file without a
            // Warps key.
            JsonObject root = gson.fromJson(reader, JsonObject.class);

            if (root == null || !root.has("Warps")) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] KuksoHyWarps " + WARPS_FILE + " is empty or has invalid structure");
                return warps;
            }

            JsonObject warpsObject = root.getAsJsonObject("Warps");
            // An empty Warps object ends early with the empty list, skipping the summary log
            // below.
            if (warpsObject == null || warpsObject.size() == 0) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] KuksoHyWarps Warps section is empty");
                return warps;
            }

            for (Map.Entry<String, JsonElement> warpEntry : warpsObject.entrySet()) {
                String warpName = warpEntry.getKey();
                // This conversion sits outside the per-warp try, so a Warps member that is not an
                // object throws into the outer catch and ends the whole migration.
                JsonObject warpData = warpEntry.getValue().getAsJsonObject();

                try {
                    // get returns null for a missing key, so a warp lacking any of these fields
                    // throws and is skipped by the catch below. A value of the wrong type, such as
                    // a non-numeric X, is skipped the same way.
                    String name = warpData.get("Name").getAsString();
                    String worldUuidString = warpData.get("WorldUuid").getAsString();
                    double x = warpData.get("X").getAsDouble();
                    double y = warpData.get("Y").getAsDouble();
                    double z = warpData.get("Z").getAsDouble();
                    float yaw = warpData.get("Yaw").getAsFloat();
                    float pitch = warpData.get("Pitch").getAsFloat();

                    // A malformed WorldUuid string throws IllegalArgumentException, which skips
                    // only this warp.
                    UUID worldUuid = UUID.fromString(worldUuidString);
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warpName + "' - could not resolve world: " + worldUuidString);
                        continue;
                    }

                    Vector3d position = new Vector3d(x, y, z);
                    // Pitch is passed first even though Yaw is read first, matching the argument
                    // order used for the other sources.
                    Rotation3f rotation = new Rotation3f(pitch, yaw, 0f);

                    Warp warp = new Warp(
                            warpName,
                            position,
                            rotation,
                            worldUuid
                    );

                    warps.add(warp);
                    // The Warp takes the map key as its name while this log prints the entry's
                    // Name field, so the two can differ.
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated warp '" + name+ "'");

                } catch (Exception e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error migrating warp '" + warpName + "': " + e.getMessage(), e);
                }
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + warps.size() + " warps from KuksoHyWarps");

        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading KuksoHyWarps " + WARPS_FILE + ": " + e.getMessage(), e);
            throw e;
        }
        return warps;
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        // KuksoHyWarps has no homes, so skip it
        LOGGER.at(Level.INFO).log("[EssentialsPlus] KuksoHyWarps does not support homes, skipping homes migration");
        return new ArrayList<>();
    }
}
