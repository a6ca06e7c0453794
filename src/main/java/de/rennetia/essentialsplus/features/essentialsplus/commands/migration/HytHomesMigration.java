/*
 * Imports player homes from the HytHome mod's homes.json file, which lies in the migration source
 * directory, into EssentialsPlus Home objects. Gson reads the file as player UUID → home name →
 * stored location. Each world name is resolved to a world UUID through the inherited
 * getWorldUuidByName. A bad player key skips that player, and a failing or unresolvable home skips
 * only that home. The format has no warps, so warp migration returns an empty list.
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

public class HytHomesMigration extends ModMigration {
    public static final String MOD_NAME = "HytHome";
    public static final String MOD_DIR = "games.player.home_HytHome";

    /**
     * Plain Gson with no naming policy, so JSON keys must match the HytHomesHomeData field names
     * exactly.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public HytHomesMigration() {
        super(MOD_DIR, MOD_NAME);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        // HytHomes has no warps
        LOGGER.at(Level.INFO).log("[EssentialsPlus] HytHomes does not support warps - skipping warp migration");
        return new ArrayList<>();
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        File homesFile = new File(migrationSourceDir, "homes.json");

        // A missing file counts as nothing to migrate, not as an error, so the caller gets an
        // empty list.
        if (!homesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No homes.json found for HytHomes migration");
            return new ArrayList<>();
        }

        List<Home> migratedHomes = new ArrayList<>();

        try (FileReader reader = new FileReader(homesFile)) {
            // HytHomes stores homes as nested maps: OuterKey (player UUID) → InnerKey (home name) → HomeLocation
            Type type = new TypeToken<Map<String, Map<String, HytHomesHomeData>>>(){}.getType();
            // Gson returns null for an empty file, so the check below treats an empty file like an
            // empty map.
            Map<String, Map<String, HytHomesHomeData>> hytHomesHomes = GSON.fromJson(reader, type);

            if (hytHomesHomes == null || hytHomesHomes.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No homes found in HytHomes homes.json");
                return migratedHomes;
            }

            for (Map.Entry<String, Map<String, HytHomesHomeData>> playerEntry : hytHomesHomes.entrySet()) {
                String playerUuidStr = playerEntry.getKey();
                Map<String, HytHomesHomeData> playerHomes = playerEntry.getValue();

                try {
                    // A malformed key such as "abc" makes UUID.fromString throw
                    // IllegalArgumentException, caught below, which skips every home of that
                    // player but continues with the next player.
                    UUID playerUuid = UUID.fromString(playerUuidStr);

                    for (Map.Entry<String, HytHomesHomeData> homeEntry : playerHomes.entrySet()) {
                        String homeName = homeEntry.getKey();
                        HytHomesHomeData homeData = homeEntry.getValue();

                        try {
                            // Get world UUID from world name
                            UUID worldUuid = getWorldUuidByName(homeData.worldName);
                            // Homes whose world name does not resolve are skipped rather than
                            // stored with a null world.
                            if (worldUuid == null) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + homeName + "' for player " + playerUuidStr + " - could not resolve world: " + homeData.worldName);
                                continue;
                            }

                            // Create home with converted coordinates
                            Vector3d position = new Vector3d(homeData.x, homeData.y, homeData.z);
                            // The format stores only pitch and yaw, so roll is fixed at zero.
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
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in HytHomes homes.json: " + playerUuidStr);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HytHomes homes.json: " + e.getMessage(), e);
            // Read or parse failures are rethrown after logging, so the homes collected so far are
            // not returned and the caller sees the failure.
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedHomes.size() + " homes from HytHomes");
        return migratedHomes;
    }

    // Internal data class to hold HytHomes format data
    private static class HytHomesHomeData {
        String worldName;
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
    }
}
