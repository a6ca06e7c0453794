/*
 * Reads a SQLite database in the HyEssentialsX source directory and converts its player and warp
 * rows into this plugin's Home, Warp and User objects. Each migrate method opens its own
 * connection through getConnection, queries one table, parses each row's json column with Gson and
 * collects results into a fresh list. The only state the methods share is the database file path
 * fixed at construction, so they can be called in any order. A missing database file yields an
 * empty list with a warning, a bad row or entry is logged and skipped, and a failure to open or
 * query the database is logged and rethrown.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.math.vector.Rotation3f;

import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.joml.Vector3d;

public class HyEssentialsXMigration extends ModMigration {
    public static final String MOD_NAME = "HyEssentialsX";
    public static final String MOD_DIR = "HyEssentialsX";
    private static final String DATABASE_FILE = "hyessentialsx.db";
    /**
     * Built once from the inherited migrationSourceDir, but existence is checked on every call, so
     * a file placed after construction is still found.
     */
    private final File databaseFile;

    public HyEssentialsXMigration() {
        super(MOD_NAME, MOD_DIR);
        this.databaseFile = new File(migrationSourceDir, DATABASE_FILE);
    }

    private boolean databaseExists() {
        // A directory with the database's name counts as absent, so the migrate methods return
        // empty lists instead of handing it to the JDBC driver.
        return databaseFile.exists() && databaseFile.isFile();
    }

    private Connection getConnection() throws Exception {
        // Re-checked here so that a direct caller gets an exception naming the absolute path
        // instead of opening a path that holds no database.
        if (!databaseExists()) {
            throw new Exception("Database file does not exist: " + databaseFile.getAbsolutePath());
        }
        // The absolute path keeps the URL independent of the process working directory.
        String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
        return DriverManager.getConnection(url);
    }


    @Override
    public List<Home> migrateHomes() throws Exception {
        List<Home> homes = new ArrayList<>();

        // Checking before the try lets a missing file return an empty list with a warning;
        // otherwise getConnection's exception would be caught below, logged as SEVERE and
        // rethrown.
        if (!databaseExists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] HyEssentialsX database not found at: " + databaseFile.getAbsolutePath());
            return homes;
        }

        // Try-with-resources closes the result set, statement and connection on every exit,
        // including the rethrow below.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT uuid, json FROM hex_players")) {

            Gson gson = new Gson();

            while (rs.next()) {
                String uuidString = rs.getString("uuid");
                String jsonString = rs.getString("json");

                // Per-player guard: an invalid uuid string, unparsable json or a homes value that
                // is not an object logs this player and moves to the next row without ending the
                // migration.
                try {
                    UUID playerUuid = UUID.fromString(uuidString);
                    JsonObject playerData = gson.fromJson(jsonString, JsonObject.class);

                    // Players without a homes key add nothing here, though they still become users
                    // in migrateUsers.
                    if (!playerData.has("homes")) {
                        continue;
                    }

                    JsonObject homesObject = playerData.getAsJsonObject("homes");

                    for (Map.Entry<String, JsonElement> homeEntry : homesObject.entrySet()) {
                        String homeName = homeEntry.getKey();
                        JsonObject homeData = homeEntry.getValue().getAsJsonObject();

                        // Per-home guard: Gson's get returns null for an absent key, so the
                        // following getAs call throws and only this home is skipped.
                        try {
                            // Extract home data according to HyEssentialsX structure
                            String name = homeData.get("name").getAsString();
                            String worldIdString = homeData.get("worldId").getAsString();
                            double x = homeData.get("x").getAsDouble();
                            double y = homeData.get("y").getAsDouble();
                            double z = homeData.get("z").getAsDouble();
                            float yaw = homeData.get("yaw").getAsFloat();
                            float pitch = homeData.get("pitch").getAsFloat();

                            // Validate worldId
                            UUID worldUuid;
                            try {
                                worldUuid = UUID.fromString(worldIdString);
                            } catch (IllegalArgumentException e) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid worldId in HyEssentialsX data for home '" + name + "': " + worldIdString);
                                // This continue advances to the next home of the same player, not
                                // to the next player.
                                continue;
                            }

                            // Create Home object
                            Vector3d position = new Vector3d(x, y, z);
                            // Pitch is passed first and yaw second, with the third component set
                            // to zero, since the source stores only yaw and pitch.
                            Rotation3f rotation = new Rotation3f(pitch, yaw, 0f);
                            // The Home is named from the map key; the stored name field only feeds
                            // log lines, yet its absence still skips the home because it is read
                            // first.
                            Home home = new Home(playerUuid, homeName, position, rotation, worldUuid);

                            homes.add(home);
                            LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated home '" + name + "' for player " + playerUuid);
                        } catch (Exception e) {
                            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error migrating home '" + homeName + "' for player " + playerUuid + ": " + e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error processing player data for UUID " + uuidString + ": " + e.getMessage(), e);
                }
            }

            // The count spans all players and excludes every skipped home.
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + homes.size() + " homes from HyEssentialsX");
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyEssentialsX database: " + e.getMessage(), e);
            // Only connection, query or cursor failures reach here because per-row errors are
            // caught inside the loop; rethrowing tells the caller the migration did not finish,
            // and the partial list is not returned.
            throw e;
        }

        return homes;
    }

    @Override
    public List<Warp> migrateWarps() throws Exception {
        List<Warp> warps = new ArrayList<>();

        if (!databaseExists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] HyEssentialsX database not found at: " + databaseFile.getAbsolutePath());
            return warps;
        }

        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT name, json FROM hex_warps")) {

            Gson gson = new Gson();

            while (rs.next()) {
                String warpName = rs.getString("name");
                String jsonString = rs.getString("json");

                // One guard per row: invalid json, an absent field or a non-numeric coordinate
                // skips only this warp.
                try {
                    JsonObject warpData = gson.fromJson(jsonString, JsonObject.class);

                    // Extract warp data according to HyEssentialsX structure
                    String name = warpData.get("name").getAsString();
                    String worldName = warpData.get("worldName").getAsString();
                    double x = warpData.get("x").getAsDouble();
                    double y = warpData.get("y").getAsDouble();
                    double z = warpData.get("z").getAsDouble();
                    float yaw = warpData.get("yaw").getAsFloat();
                    float pitch = warpData.get("pitch").getAsFloat();

                    // HyEssentialsX uses worldName (not worldId), resolve to UUID
                    UUID worldUuid = getWorldUuidByName(worldName);
                    // A null from the inherited world-name lookup skips the warp with a warning,
                    // and continue moves to the next row.
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Could not find world UUID for world: " + worldName + " (warp: " + name + ")");
                        continue;
                    }

                    // Create Warp object
                    Vector3d position = new Vector3d(x, y, z);
                    Rotation3f rotation = new Rotation3f(pitch, yaw, 0f);
                    // As with homes, the Warp is named from the name column, while the json name
                    // field serves only the log line.
                    Warp warp = new Warp(warpName, position, rotation, worldUuid);

                    warps.add(warp);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated warp '" + name + "'");
                } catch (Exception e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error migrating warp '" + warpName + "': " + e.getMessage(), e);
                }
            }

            // The count excludes warps skipped for bad data or an unresolved world.
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + warps.size() + " warps from HyEssentialsX");
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyEssentialsX database: " + e.getMessage(), e);
            throw e;
        }

        return warps;
    }

    @Override
    public List<User> migrateUsers() throws Exception {
        List<User> users = new ArrayList<>();

        if (!databaseExists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] HyEssentialsX database not found at: " + databaseFile.getAbsolutePath());
            return users;
        }

        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT uuid, json FROM hex_players")) {

            Gson gson = new Gson();

            while (rs.next()) {
                String uuidString = rs.getString("uuid");
                String jsonString = rs.getString("json");

                try {
                    UUID playerUuid = UUID.fromString(uuidString);
                    JsonObject playerData = gson.fromJson(jsonString, JsonObject.class);

                    // Extract user data according to HyEssentialsX structure
                    String playerName = null;
                    // lastKnownName is optional; without it the User is constructed with a null
                    // name and setUsername is skipped.
                    if (playerData.has("lastKnownName"))
                        playerName = playerData.get("lastKnownName").getAsString();

                    User user = new User(playerUuid, playerName);

                    if (playerName != null)
                        user.setUsername(playerName);
                    // Each field is copied only when its key exists, so absent keys leave the User
                    // as the constructor built it; a present key with a non-numeric value throws
                    // and drops this whole user.
                    if (playerData.has("balance"))
                        user.setBalance(playerData.get("balance").getAsDouble());
                    if (playerData.has("lastJoinAt"))
                        user.setLastJoinTimestamp(playerData.get("lastJoinAt").getAsLong());
                    // The first-join timestamp also reads lastJoinAt, so when that key exists both
                    // timestamps end up equal.
                    if (playerData.has("lastJoinAt"))
                        user.setFirstJoinTimestamp(playerData.get("lastJoinAt").getAsLong());

                    // Every row that parses becomes a user, including players with no homes, so
                    // this list can hold more players than the home migration produced owners for.
                    users.add(user);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated user data for " + playerUuid);
                } catch (Exception e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error processing user data for UUID " + uuidString + ": " + e.getMessage(), e);
                }
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully migrated " + users.size() + " users from HyEssentialsX");
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading HyEssentialsX database: " + e.getMessage(), e);
            // As in the other methods, per-user errors never reach this handler; only
            // database-level failures are rethrown.
            throw e;
        }

        return users;
    }
}
