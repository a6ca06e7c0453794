/*
 * Reads a single homes.json as a generic Gson tree and builds Home objects from it, with no
 * rotation data. It walks root "homes", then player UUID keys, then home names, then the worldName
 * and x, y, z fields of each home. An invalid UUID key skips that player, and a failure inside one
 * home skips only that home. Any other error, such as an unreadable file, malformed JSON or a
 * player or home value that is not an object, is logged at SEVERE and rethrown. The warp method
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
 * Migration support for HomeManager mod
 *
 * HomeManager stores homes in a single JSON file:
 * ./homemanager-data/homes.json
 *
 * Structure:
 * {
 *   "homes": {
 *     "uuid": {
 *       "homeName": { worldName, x, y, z, ... },
 *       ...
 *     },
 *     ...
 *   }
 * }
 *
 * Note: HomeManager does not support warps, only player homes.
 */
public class HomeManagerMigration extends ModMigration {

    public static final String MOD_NAME = "HomeManager";
    public static final String MOD_DIR = "homemanager-data";

    public HomeManagerMigration() {
        // Gives the base class the source directory name used to build migrationSourceDir paths.
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        List<Home> homes = new ArrayList<>();

        File homesFile = new File(migrationSourceDir, "homes.json");
        if (!homesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] HomeManager homes.json file not found at: " + homesFile.getAbsolutePath());
            return homes;
        }

        try (FileReader reader = new FileReader(homesFile)) {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(reader, JsonObject.class);

            // A top-level object without a "homes" key is treated like an empty file.
            if (root == null || !root.has("homes")) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] HomeManager homes.json is empty or has invalid structure");
                return homes;
            }

            JsonObject homesObject = root.getAsJsonObject("homes");
            // An empty "homes" object returns early, so the success message is not logged for zero
            // homes.
            if (homesObject == null || homesObject.size() == 0) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] HomeManager homes section is empty");
                return homes;
            }

            // Iterate through each player UUID
            for (Map.Entry<String, JsonElement> playerEntry : homesObject.entrySet()) {
                String playerUuidString = playerEntry.getKey();
                UUID playerUuid;

                try {
                    // Keys that are not UUID text skip the whole player and all of that player's
                    // homes.
                    playerUuid = UUID.fromString(playerUuidString);
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid UUID in HomeManager data: " + playerUuidString);
                    continue;
                }

                // This and the per-home getAsJsonObject sit outside the per-home try. A non-object
                // value therefore throws out to the outer catch and ends the whole migration.
                JsonObject playerHomes = playerEntry.getValue().getAsJsonObject();

                // Iterate through each home for this player
                for (Map.Entry<String, JsonElement> homeEntry : playerHomes.entrySet()) {
                    String homeName = homeEntry.getKey();
                    JsonObject homeData = homeEntry.getValue().getAsJsonObject();

                    try {
                        // If worldName is absent, get returns null and the resulting exception is
                        // caught below, so only this home is skipped. The same holds for x, y and
                        // z.
                        String worldName = homeData.get("worldName").getAsString();
                        UUID worldUuid = getWorldUuidByName(worldName);

                        if (worldUuid == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Could not find world UUID for world: " + worldName + " (home: " + homeName + ")");
                            continue;
                        }

                        Vector3d position = new Vector3d(
                            homeData.get("x").getAsDouble(),
                            homeData.get("y").getAsDouble(),
                            homeData.get("z").getAsDouble()
                        );

                        // HomeManager doesn't store rotation, so use default
                        Rotation3f rotation = new Rotation3f(0f, 0f, 0f);

                        // The home name is the JSON key, so duplicate names within one player
                        // object are collapsed by the parser before this point.
                        Home home = new Home(playerUuid, homeName, position, rotation, worldUuid);
                        homes.add(home);

                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated home '" + homeName + "' for player " + playerUuid);
                    } catch (Exception e) {
                        LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error migrating home '" + homeName + "' for player " + playerUuid + ": " + e.getMessage(), e);
                    }
                }
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + homes.size() + " homes from HomeManager");
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HomeManager homes.json: " + e.getMessage(), e);
            // Rethrown after logging, so the caller sees the failure and every home collected so
            // far is discarded.
            throw e;
        }

        return homes;
    }

    // HomeManager does not support warps
    @Override
    public List<Warp> migrateWarps() throws Exception {
        // Returns a fresh empty list, so callers can treat this source like any other that has no
        // warps.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] HomeManager does not support warps, skipping warp migration");
        return new ArrayList<>();
    }
}
