/*
 * Reads a Hyssentials data folder and turns its warps.json and homes.json into this plugin's Warp
 * and Home objects. Each method opens its file under migrationSourceDir and parses it with one
 * shared Gson instance into private holder classes. It then resolves each entry's world name to a
 * world UUID through getWorldUuidByName and builds the target object from the coordinates and the
 * pitch and yaw. A missing file or empty content gives an empty list, and a bad entry is logged
 * and skipped. A failure to read or parse the file is logged and rethrown. The two methods share
 * no state and can be called in either order.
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

public class HyssentialMigration extends ModMigration {
    public static final String MOD_NAME = "Hyssentials";
    public static final String MOD_DIR = "com.modauthor_Hyssentials";

    /**
     * Created once and reused by both methods. The builder sets no options, so JSON keys must
     * match the holder field names exactly, and keys with no matching field are ignored.
     */
    private static final Gson GSON = new GsonBuilder().create();
    public HyssentialMigration() {
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        File warpsFile = new File(migrationSourceDir, "warps.json");

        // An absent file is not an error: the caller gets an empty list and a warning. A file that
        // exists but cannot be read throws instead.
        if (!warpsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps.json found for Hyssentials migration");
            return new ArrayList<>();
        }

        List<Warp> migratedWarps = new ArrayList<>();

        try (FileReader reader = new FileReader(warpsFile)) {
            // Warps are stored as a map of warp name to an entry object
            // with the fields worldName, x, y, z, pitch, yaw
            Type type = new TypeToken<Map<String, HyssentialWarpData>>(){}.getType();
            // Gson fills each holder by field name. A field missing from an entry keeps its Java
            // default, so a warp without coordinates lands at 0,0,0, and one without worldName
            // passes null to the world lookup. A repeated warp name makes Gson throw, which the
            // outer catch rethrows.
            Map<String, HyssentialWarpData> hyssentialWarps = GSON.fromJson(reader, type);

            // fromJson returns null for an empty file, so both null and an empty object end early
            // with an empty list.
            if (hyssentialWarps == null || hyssentialWarps.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps found in Hyssentials warps.json");
                return migratedWarps;
            }

            for (Map.Entry<String, HyssentialWarpData> entry : hyssentialWarps.entrySet()) {
                String warpName = entry.getKey();
                HyssentialWarpData warpData = entry.getValue();

                // Per-entry guard: an exception here, such as a NullPointerException from a JSON
                // null value, drops only this warp and the loop continues.
                try {
                    // Get world UUID from world name
                    UUID worldUuid = getWorldUuidByName(warpData.worldName);
                    // A null lookup result means the world name is unknown, and the warp is
                    // skipped rather than stored without a world.
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warpName + "' - could not resolve world: " + warpData.worldName);
                        continue;
                    }

                    // Create warp with converted coordinates
                    Vector3d position = new Vector3d(warpData.x, warpData.y, warpData.z);
                    Rotation3f rotation = new Rotation3f(warpData.pitch, warpData.yaw, 0f);

                    Warp warp = new Warp(
                            warpName,
                            position,
                            rotation,
                            worldUuid
                    );

                    migratedWarps.add(warp);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated warp: " + warpName);
                } catch (Exception e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate warp '" + warpName + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading Hyssentials warps.json: " + e.getMessage(), e);
            // Warps already converted in this call are lost with the local list when the exception
            // propagates.
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedWarps.size() + " warps from Hyssentials");
        return migratedWarps;
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        File homesFile = new File(migrationSourceDir, "homes.json");

        if (!homesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No homes.json found for Hyssentials migration");
            return new ArrayList<>();
        }

        List<Home> migratedHomes = new ArrayList<>();

        try (FileReader reader = new FileReader(homesFile)) {
            // Homes are stored as nested maps where the outer key is the player UUID
            // and the inner key is the home name
            Type type = new TypeToken<Map<String, Map<String, HyssentialHomeData>>>(){}.getType();
            // Example: {"<player uuid>": {"base": {...}, "mine": {...}}} yields two Home objects
            // owned by that player, each named by its inner key.
            Map<String, Map<String, HyssentialHomeData>> hyssentialHomes = GSON.fromJson(reader, type);

            if (hyssentialHomes == null || hyssentialHomes.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No homes found in Hyssentials homes.json");
                return migratedHomes;
            }

            for (Map.Entry<String, Map<String, HyssentialHomeData>> playerEntry : hyssentialHomes.entrySet()) {
                String playerUuidStr = playerEntry.getKey();
                Map<String, HyssentialHomeData> playerHomes = playerEntry.getValue();

                try {
                    // A key that is not a UUID, such as a player name, throws
                    // IllegalArgumentException here. The catch below then skips every home of that
                    // player at once.
                    UUID playerUuid = UUID.fromString(playerUuidStr);

                    for (Map.Entry<String, HyssentialHomeData> homeEntry : playerHomes.entrySet()) {
                        String homeName = homeEntry.getKey();
                        HyssentialHomeData homeData = homeEntry.getValue();

                        // This inner guard catches all exceptions, so one failing home leaves the
                        // player's other homes in place. Only the UUID parse above reaches the
                        // IllegalArgumentException catch.
                        try {
                            // Get world UUID from world name
                            UUID worldUuid = getWorldUuidByName(homeData.worldName);
                            if (worldUuid == null) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + homeName + "' for player " + playerUuidStr + " - could not resolve world: " + homeData.worldName);
                                continue;
                            }

                            // Create home with converted coordinates
                            Vector3d position = new Vector3d(homeData.x, homeData.y, homeData.z);
                            Rotation3f rotation = new Rotation3f(homeData.pitch, homeData.yaw, 0f);

                            Home home = new Home(
                                    playerUuid,
                                    homeName,
                                    position,
                                    rotation,
                                    worldUuid
                            );

                            migratedHomes.add(home);
                            LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated home '" + homeName + "' for player " + playerUuidStr);
                        } catch (Exception e) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate home '" + homeName + "' for player " + playerUuidStr + ": " + e.getMessage(), e);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in Hyssentials homes.json: " + playerUuidStr);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading Hyssentials homes.json: " + e.getMessage(), e);
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedHomes.size() + " homes from Hyssentials");
        return migratedHomes;
    }

    // Internal data classes to hold Hyssentials format data
    private static class HyssentialWarpData {
        /**
         * Fields mirror the JSON keys of one warp entry and are set by Gson through reflection.
         * Pitch and yaw are floats and are passed to Rotation3f with a zero third component.
         */
        String worldName;
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
    }

    private static class HyssentialHomeData {
        /**
         * Same shape as the warp holder, used for the inner values of each player's home map.
         */
        String worldName;
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
    }
}
