/*
 * Reads a single homes.json whose top-level keys are player UUIDs and turns each nested home entry
 * into a Home, keeping yaw and pitch. Each player key is parsed as a UUID, then each home's
 * worldName, x, y, z, yaw and pitch are read before the world name is resolved with
 * getWorldUuidByName. A bad UUID key skips that player, and any error inside one home skips only
 * that home. File, parse and non-object structure errors are logged and rethrown. The warp method
 * always returns an empty list.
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

/**
 * Migration support for HomesPlus mod
 *
 * HomesPlus stores homes in a single JSON file:
 * ./HomesPlus_HomesPlus/homes.json
 *
 * Structure:
 * {
 *   "uuid": {
 *     "homeName": { worldName, x, y, z, yaw, pitch, ... },
 *     ...
 *   },
 *   ...
 * }
 *
 * Note: HomesPlus does not support warps, only player homes.
 */
public class HomesPlusMigration extends ModMigration {

    public static final String MOD_NAME = "HomesPlus";
    public static final String MOD_DIR = "HomesPlus_HomesPlus";

    public HomesPlusMigration() {
        // Gives the base class the source directory name used to build migrationSourceDir paths.
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        List<Home> homes = new ArrayList<>();

        File homesFile = new File(migrationSourceDir, "homes.json");
        if (!homesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] HomesPlus homes.json file not found at: " + homesFile.getAbsolutePath());
            return homes;
        }

        try (FileReader reader = new FileReader(homesFile)) {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(reader, JsonObject.class);

            // Covers both a zero-length file, where Gson returns null, and a bare {} with no
            // players.
            if (root == null || root.size() == 0) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] HomesPlus homes.json is empty");
                return homes;
            }

            // Iterate through each player UUID
            for (Map.Entry<String, JsonElement> playerEntry : root.entrySet()) {
                String playerUuidString = playerEntry.getKey();
                UUID playerUuid;

                try {
                    // A non-UUID key skips the whole player entry and all of that player's homes.
                    playerUuid = UUID.fromString(playerUuidString);
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid UUID in HomesPlus data: " + playerUuidString);
                    continue;
                }

                // A player value that is not a JSON object throws here, outside the per-home try,
                // and aborts the whole migration through the outer catch.
                JsonObject playerHomes = playerEntry.getValue().getAsJsonObject();

                // Iterate through each home for this player
                for (Map.Entry<String, JsonElement> homeEntry : playerHomes.entrySet()) {
                    String homeName = homeEntry.getKey();
                    JsonObject homeData = homeEntry.getValue().getAsJsonObject();

                    try {
                        String worldName = homeData.get("worldName").getAsString();
                        // All six fields are read before the world is resolved. A missing one
                        // makes get return null, the exception is caught below, and the home is
                        // skipped.
                        double x = homeData.get("x").getAsDouble();
                        double y = homeData.get("y").getAsDouble();
                        double z = homeData.get("z").getAsDouble();
                        float yaw = homeData.get("yaw").getAsFloat();
                        float pitch = homeData.get("pitch").getAsFloat();

                        UUID worldUuid = getWorldUuidByName(worldName);
                        if (worldUuid == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + homeName + "' - could not resolve world: " + worldName);
                            continue;
                        }

                        Vector3d position = new Vector3d(x, y, z);
                        //set the roll to 0, cus not available in HomesPlus
                        Rotation3f rotation = new Rotation3f(pitch, yaw, 0F);

                        // The owner UUID comes from the outer JSON key, and the home name from the
                        // inner key.
                        Home home = new Home(playerUuid, homeName, position, rotation, worldUuid);
                        homes.add(home);

                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated home '" + homeName + "' for player " + playerUuid);

                    } catch (Exception e) {
                        LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error migrating home '" + homeName + "' for player " + playerUuid + ": " + e.getMessage(), e);
                    }
                }
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + homes.size() + " homes from HomesPlus");

        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HomesPlus homes.json: " + e.getMessage(), e);
            // Rethrown after logging, so the caller sees the failure and every home collected so
            // far is discarded.
            throw e;
        }

        return homes;
    }

    //HomesPlus does not support warps, so return empty list
    @Override
    public List<Warp> migrateWarps() throws Exception {
        // Returns a fresh empty list, so callers can treat this source like any other that has no
        // warps.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] HomesPlus does not support warps, skipping warp migration");
        return new ArrayList<>();
    }
}
