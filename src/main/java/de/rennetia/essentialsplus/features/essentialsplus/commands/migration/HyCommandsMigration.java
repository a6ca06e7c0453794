/*
 * Reads the HyCommands JSON files from the migration source directory with Gson into private
 * holder classes and turns each entry into an EssentialsPlus Warp, Home or User. The three migrate
 * methods do not depend on each other and share only the Gson instance and the members inherited
 * from ModMigration. Each follows the same pattern. A missing file or an empty root gives an empty
 * list with a warning. A bad entry is logged and skipped. A read or parse failure is logged as
 * severe and rethrown. Warps and homes whose world name cannot be resolved to a UUID are dropped.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.common.user.User;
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

/**
 * Migration implementation for HyCommands mod.
 *
 * Data locations:
 * - Warps: {modDir}/hycommands.json under warps.locations
 * - Homes: {modDir}/user_homes.json under profiles.{uuid}.homes
 * - User data: {modDir}/player_stats.json under statsById.{uuid}
 *
 * World resolution:
 * - HyCommands stores worldName (string), we resolve to worldUuid via getWorldUuidByName()
 *
 * Field mapping (source to EssentialsPlus):
 * - HyCommandsLocationData: worldName, x, y, z, pitch, yaw to Warp/Home
 * - HyCommandsHomeData: worldName, x, y, z, pitch, yaw to Home
 * - HyCommandsPlayerStats: username, firstSeenMs, lastSeenMs to User
 */
public class HyCommandsMigration extends ModMigration {

    public static final String MOD_NAME = "HyCommands";
    public static final String MOD_DIR = "HyCommands";

    /**
     * Default Gson settings use no field naming policy, so JSON keys bind to holder fields by
     * exact name. Keys with no matching field are ignored, and absent keys leave primitive fields
     * at zero and reference fields at null.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public HyCommandsMigration() {
        super(MOD_NAME, MOD_DIR);
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        // Looked up directly in migrationSourceDir, which the superclass provides from the MOD_DIR
        // passed to its constructor.
        File configFile = new File(migrationSourceDir, "hycommands.json");
        if (!configFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No hycommands.json found for HyCommands migration - skipping warp migration");
            // A missing file is not an error: the caller gets a fresh empty list and the other
            // migrations can still run.
            return new ArrayList<>();
        }

        List<Warp> migratedWarps = new ArrayList<>();

        try (FileReader reader = new FileReader(configFile)) {
            // HyCommandsConfig is not generic, so the TypeToken resolves to the plain class; the
            // same holds for the other two readers.
            Type type = new TypeToken<HyCommandsConfig>() {}.getType();
            HyCommandsConfig config = GSON.fromJson(reader, type);

            // Each nesting level may be absent from the JSON and then arrive as null. An empty map
            // is treated the same as a missing one, and this early return skips the summary count
            // log at the end.
            if (config == null || config.warps == null || config.warps.locations == null || config.warps.locations.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps found in HyCommands hycommands.json");
                return migratedWarps;
            }

            for (Map.Entry<String, HyCommandsLocationData> entry : config.warps.locations.entrySet()) {
                String warpName = entry.getKey();
                HyCommandsLocationData warpData = entry.getValue();

                try {
                    // A null result is handled below; an exception from this lookup or from a null
                    // entry value is caught by the per-warp handler.
                    UUID worldUuid = getWorldUuidByName(warpData.worldName);

                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warpName + "' - could not resolve world: " + warpData.worldName);
                        continue;
                    }

                    Vector3d position = new Vector3d(warpData.x, warpData.y, warpData.z);
                    // The third rotation component is fixed at 0 because the source records only
                    // pitch and yaw.
                    Rotation3f rotation = new Rotation3f(warpData.pitch, warpData.yaw, 0f);

                    // The JSON map key becomes the warp name, so names keep the spelling and case
                    // used in the file.
                    Warp warp = new Warp(warpName, position, rotation, worldUuid);
                    migratedWarps.add(warp);

                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated warp: " + warpName);
                } catch (Exception e) {
                    // Catching per entry keeps one bad warp from aborting the rest. For example, a
                    // key mapped to JSON null gives a null warpData, so reading worldName throws a
                    // NullPointerException that is logged here, and the loop goes on to the next
                    // key.
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate warp '" + warpName + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // Reached for I/O errors and malformed JSON from fromJson. The partial list is
            // discarded and the exception propagates, so the caller sees a failed warp migration
            // rather than a short list.
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyCommands hycommands.json: " + e.getMessage(), e);
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedWarps.size() + " warps from HyCommands");
        return migratedWarps;
    }

    @Override
    public List<Home> migrateHomes() throws Exception {
        File homesFile = new File(migrationSourceDir, "user_homes.json");
        if (!homesFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No user_homes.json found for HyCommands migration");
            return new ArrayList<>();
        }

        List<Home> migratedHomes = new ArrayList<>();

        try (FileReader reader = new FileReader(homesFile)) {
            Type type = new TypeToken<HyCommandsHomesRoot>() {}.getType();
            HyCommandsHomesRoot root = GSON.fromJson(reader, type);

            // Only the top level is checked here; per-player home maps are checked inside the
            // loop.
            if (root == null || root.profiles == null || root.profiles.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No homes found in HyCommands user_homes.json");
                return migratedHomes;
            }

            for (Map.Entry<String, HyCommandsProfile> playerEntry : root.profiles.entrySet()) {
                String playerUuidStr = playerEntry.getKey();
                HyCommandsProfile profile = playerEntry.getValue();

                // Players whose profile has no homes map, or an empty one, are skipped without
                // logging.
                if (profile.homes == null || profile.homes.isEmpty()) {
                    continue;
                }

                try {
                    // A key that is not a valid UUID string throws IllegalArgumentException, which
                    // the outer handler catches, so all of that player's homes are skipped
                    // together.
                    UUID playerUuid = UUID.fromString(playerUuidStr);

                    for (Map.Entry<String, HyCommandsHomeData> homeEntry : profile.homes.entrySet()) {
                        String homeName = homeEntry.getKey();
                        HyCommandsHomeData homeData = homeEntry.getValue();

                        // This inner handler catches every exception from a single home, including
                        // IllegalArgumentException, so only the UUID parse above reaches the
                        // invalid-UUID handler.
                        try {
                            UUID worldUuid = getWorldUuidByName(homeData.worldName);

                            if (worldUuid == null) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + homeName + "' for player " + playerUuidStr + " - could not resolve world: " + homeData.worldName);
                                continue;
                            }

                            Vector3d position = new Vector3d(homeData.x, homeData.y, homeData.z);
                            Rotation3f rotation = new Rotation3f(homeData.pitch, homeData.yaw, 0f);

                            // The profile key's UUID becomes the owner, and the homes map key
                            // becomes the home name within that player's set.
                            Home home = new Home(playerUuid, homeName, position, rotation, worldUuid);
                            migratedHomes.add(home);

                            LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated home '" + homeName + "' for player " + playerUuidStr);
                        } catch (Exception e) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate home '" + homeName + "' for player " + playerUuidStr + ": " + e.getMessage(), e);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in HyCommands user_homes.json: " + playerUuidStr);
                }
            }
        } catch (Exception e) {
            // As with warps, a read or parse failure discards the homes collected so far and
            // rethrows.
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyCommands user_homes.json: " + e.getMessage(), e);
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedHomes.size() + " homes from HyCommands");
        return migratedHomes;
    }

    @Override
    public List<User> migrateUsers() throws Exception {
        File statsFile = new File(migrationSourceDir, "player_stats.json");
        if (!statsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No player_stats.json found for HyCommands migration - skipping user migration");
            return new ArrayList<>();
        }

        List<User> migratedUsers = new ArrayList<>();

        try (FileReader reader = new FileReader(statsFile)) {
            Type type = new TypeToken<HyCommandsStatsRoot>() {}.getType();
            HyCommandsStatsRoot root = GSON.fromJson(reader, type);

            // statsById is keyed by the player's UUID string, mirroring the profiles map of
            // user_homes.json.
            if (root == null || root.statsById == null || root.statsById.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No player stats found in HyCommands player_stats.json");
                return migratedUsers;
            }

            for (Map.Entry<String, HyCommandsPlayerStats> entry : root.statsById.entrySet()) {
                String playerUuidStr = entry.getKey();
                HyCommandsPlayerStats stats = entry.getValue();

                try {
                    UUID playerUuid = UUID.fromString(playerUuidStr);

                    // username is null if the entry has no username key; it is passed through
                    // unchanged.
                    User user = new User(playerUuid, stats.username);

                    // Both timestamps are copied as-is in milliseconds. An entry without them gets
                    // 0 for each because the fields are primitive longs.
                    user.setFirstJoinTimestamp(stats.firstSeenMs);
                    user.setLastJoinTimestamp(stats.lastSeenMs);

                    migratedUsers.add(user);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated user data for " + stats.username + " (" + playerUuidStr + ")");
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in HyCommands player_stats.json: " + playerUuidStr);
                } catch (Exception e) {
                    // Any other per-user failure, such as a null stats value causing a
                    // NullPointerException at stats.username, is logged and that user is skipped.
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate user '" + playerUuidStr + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyCommands player_stats.json: " + e.getMessage(), e);
            throw e;
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedUsers.size() + " users from HyCommands");
        return migratedUsers;
    }

    // --- Internal data classes ---------------------------------------------------
    // Field names MUST match HyCommands JSON keys exactly

    /** Root structure of hycommands.json */
    private static class HyCommandsConfig {
        HyCommandsWarpsSection warps;
        HyCommandsWorldSection world;
    }

    private static class HyCommandsWarpsSection {
        Map<String, HyCommandsLocationData> locations;
    }

    private static class HyCommandsWorldSection {
        Map<String, HyCommandsLocationData> spawns;
    }

    /**
     * Shape of one warp entry under warps.locations. Coordinates and angles missing from the JSON
     * default to 0, which places the warp at the world origin instead of failing.
     */
    private static class HyCommandsLocationData {
        String worldName;  // Resolved to worldUuid via getWorldUuidByName()
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
    }

    /** Root structure of user_homes.json */
    private static class HyCommandsHomesRoot {
        Map<String, HyCommandsProfile> profiles;
    }

    private static class HyCommandsProfile {
        Map<String, HyCommandsHomeData> homes;
    }

    /**
     * Same fields as HyCommandsLocationData but kept as a separate type for the entries of a
     * profile's homes map.
     */
    private static class HyCommandsHomeData {
        String worldName;  // Resolved to worldUuid via getWorldUuidByName()
        double x;
        double y;
        double z;
        float pitch;
        float yaw;
    }

    /** Root structure of player_stats.json */
    private static class HyCommandsStatsRoot {
        Map<String, HyCommandsPlayerStats> statsById;
    }

    /**
     * Only username, firstSeenMs and lastSeenMs are copied onto the User by migrateUsers.
     */
    private static class HyCommandsPlayerStats {
        String username;
        long firstSeenMs;
        long lastSeenMs;
        long totalPlaytimeMs;
        long lastJoinMs;
    }
}
