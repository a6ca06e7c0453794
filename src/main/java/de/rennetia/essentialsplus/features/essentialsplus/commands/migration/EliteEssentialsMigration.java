/*
 * Converts another mod's saved data (warps, homes, spawns, users and kits) into this plugin's own
 * objects, reading from the folder the superclass exposes as migrationSourceDir. Each public
 * migrate method except the kit one first works out the storage backend, using config.json or else
 * probing for database files. For H2, SQLite or MySQL it reads the prefixed tables over JDBC, and
 * if that attempt reports failure it reads the JSON files instead. Kits come only from kits.json.
 * Bad rows and entries are logged and skipped, so a run returns whatever could be converted, and
 * detection runs again on every call because this class keeps no state of its own.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import de.rennetia.essentialsplus.common.user.IPHistory;
import de.rennetia.essentialsplus.common.user.IgnoredPlayer;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;
import de.rennetia.essentialsplus.features.server.kits.kit.SerializableItemContainer;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The constructor hands MOD_NAME and MOD_DIR to the superclass. The inherited migrationSourceDir,
 * LOGGER and getWorldUuidByName are the only outside members used here, and a null world UUID from
 * getWorldUuidByName makes every reader skip that entry.
 */
public class EliteEssentialsMigration extends ModMigration {
    public static final String MOD_NAME = "EliteEssentials";
    public static final String MOD_DIR = "EliteEssentials";
    /**
     * Gson is built with no custom naming policy or adapters, so the JSON keys must match the
     * field names of the private data classes exactly; unknown keys are ignored and missing ones
     * leave Java defaults such as 0, false or null.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final String CONFIG_FILE_NAME = "config.json";
    /**
     * The H2 JDBC URL takes the path without any extension, so only this base name goes into the
     * URL. The two file names below it are used only to probe whether an H2 database is present on
     * disk.
     */
    private static final String H2_DATABASE_BASE_NAME = "eliteessentials";
    private static final String H2_DATABASE_MV = "eliteessentials.mv.db";
    private static final String H2_DATABASE_LEGACY = "eliteessentials.h2.db";
    private static final String SQLITE_DATABASE = "eliteessentials.db";
    /**
     * Table names are built by concatenation, so with the default prefix the warp table is "ee_" +
     * "warps" = "ee_warps"; a configured prefix replaces "ee_" in every table name.
     */
    private static final String DEFAULT_TABLE_PREFIX = "ee_";
    private static final String TABLE_WARPS = "warps";
    private static final String TABLE_HOMES = "homes";
    private static final String TABLE_SPAWNS = "spawns";
    private static final String TABLE_PLAYERS = "players";
    private static final String TABLE_IGNORED_PLAYERS = "ignored_players";
    private static final String TABLE_IP_HISTORY = "ip_history";
    private static final String STORAGE_JSON = "json";
    private static final String STORAGE_H2 = "h2";
    private static final String STORAGE_SQLITE = "sqlite";
    private static final String STORAGE_MYSQL = "mysql";
    /**
     * Stored as the kit cooldown for one-time kits in place of a millisecond value, so it must not
     * collide with any converted cooldown; converted cooldowns are never negative.
     */
    private static final long ONE_TIME_KIT_COOLDOWN = -1L;
    /**
     * Passed as the expiry argument for every migrated ignore entry, from both the SQL and the
     * JSON paths.
     */
    private static final long NEVER_EXPIRES_AT = Long.MAX_VALUE;

    private enum StorageType {
        JSON,
        H2,
        SQLITE,
        MYSQL
    }

    /**
     * Holds what detectStorage found. mysqlConnectionInfo is set only when config.json names
     * MySQL; the file-probing paths pass null, and openSqlConnection throws if MYSQL comes with no
     * connection info.
     */
    private static class StorageDetection {
        private final StorageType type;
        private final String tablePrefix;
        private final MysqlConnectionInfo mysqlConnectionInfo;

        private StorageDetection(StorageType type, String tablePrefix, MysqlConnectionInfo mysqlConnectionInfo) {
            this.type = type;
            // A null or blank prefix falls back to "ee_", so tablePrefix is never empty when table
            // names are built.
            this.tablePrefix = tablePrefix == null || tablePrefix.isBlank() ? DEFAULT_TABLE_PREFIX : tablePrefix;
            this.mysqlConnectionInfo = mysqlConnectionInfo;
        }
    }

    /**
     * Mutable holder filled field by field in readStorageDetectionFromConfig, with a default for
     * every field, and read only by openSqlConnection when it builds the MySQL URL.
     */
    private static class MysqlConnectionInfo {
        private String host;
        private int port;
        private String database;
        private String username;
        private String password;
    }

    public EliteEssentialsMigration() {
        super(MOD_NAME, MOD_DIR);
    }

    /**
     * Returns the larger of the default size and the highest used slot plus one, so no placed item
     * falls outside the container. Example: hotbar items in slots 0, 3 and 12 give max 12, and 12
     * + 1 = 13 beats the default 9, so the capacity is 13. Slots 0 and 5 give 6, so the default 9
     * is kept. An empty container returns the default.
     */
    private static short computeCapacity(@Nonnull SerializableItemContainer container, short defaultCapacity) {
        if (container.getItems().isEmpty()) {
            return defaultCapacity;
        }
        // The empty check above guarantees at least one key, so getAsInt on the OptionalInt cannot
        // throw here.
        int maxSlot = container.getItems().keySet().stream().mapToInt(Short::intValue).max().getAsInt();
        return (short)Math.max(defaultCapacity, maxSlot + 1);
    }

    /**
     * Returns the default when the object or key is null, the key is absent, or the value is an
     * object, array or JSON null (none of these is a primitive). A number or boolean primitive
     * comes back as its string form.
     */
    private static String getJsonString(JsonObject obj, String key, String defaultValue) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        String value = obj.get(key).getAsString();
        return value == null ? defaultValue : value;
    }

    /**
     * Same guards as getJsonString. A primitive that cannot be read as an int, such as "abc" or a
     * fractional string, throws inside getAsInt and is caught so the default is returned. Example:
     * "port": "3307" yields 3307 and "port": "x" yields the default.
     */
    private static int getJsonInt(JsonObject obj, String key, int defaultValue) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return obj.get(key).getAsInt();
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Zero and negative inputs map to 0. Otherwise multiplyExact throws on long overflow, and the
     * result is capped at Long.MAX_VALUE. Example: 3600 seconds becomes 3,600,000 ms; anything
     * above about 9.2e15 seconds becomes Long.MAX_VALUE.
     */
    private static long convertSecondsToMillis(long seconds) {
        if (seconds <= 0L) {
            return 0L;
        }
        try {
            return Math.multiplyExact(seconds, 1000L);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Builds the lower-cased set of column names in the current result set. The getters below use
     * it to check whether a column exists before reading it, so a table that lacks an optional
     * column yields a default instead of an SQLException that would fail the whole table.
     */
    private static Set<String> getResultSetColumns(ResultSet rs) throws Exception {
        Set<String> columns = new HashSet<>();
        int count = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= count; i++) {
            // The label is preferred because it is what getString and the other getters match on.
            // The raw column name is used only when a driver reports a blank label, and null
            // entries are left out of the set.
            String columnName = rs.getMetaData().getColumnLabel(i);
            if (columnName == null || columnName.isBlank()) {
                columnName = rs.getMetaData().getColumnName(i);
            }
            if (columnName == null) {
                continue;
            }
            columns.add(columnName.toLowerCase(Locale.ROOT));
        }
        return columns;
    }

    /**
     * Returns null when the column is absent. When the column exists but the row holds SQL NULL,
     * JDBC getString also returns null, so callers treat both cases the same way.
     */
    private static String getStringColumn(ResultSet rs, Set<String> columns, String columnName) throws Exception {
        if (columnName == null || !columns.contains(columnName.toLowerCase(Locale.ROOT))) {
            return null;
        }
        return rs.getString(columnName);
    }

    /**
     * The default applies only when the column is missing. A present column holding SQL NULL reads
     * as 0.0 under JDBC, so a NULL coordinate becomes 0 rather than the default; the float, long
     * and boolean getters below behave the same way, giving 0 or false.
     */
    private static double getDoubleColumn(ResultSet rs, Set<String> columns, String columnName, double defaultValue) throws Exception {
        if (columnName == null || !columns.contains(columnName.toLowerCase(Locale.ROOT))) {
            return defaultValue;
        }
        return rs.getDouble(columnName);
    }

    private static float getFloatColumn(ResultSet rs, Set<String> columns, String columnName, float defaultValue) throws Exception {
        if (columnName == null || !columns.contains(columnName.toLowerCase(Locale.ROOT))) {
            return defaultValue;
        }
        return rs.getFloat(columnName);
    }

    private static long getLongColumn(ResultSet rs, Set<String> columns, String columnName, long defaultValue) throws Exception {
        if (columnName == null || !columns.contains(columnName.toLowerCase(Locale.ROOT))) {
            return defaultValue;
        }
        return rs.getLong(columnName);
    }

    private static boolean getBooleanColumn(ResultSet rs, Set<String> columns, String columnName, boolean defaultValue) throws Exception {
        if (columnName == null || !columns.contains(columnName.toLowerCase(Locale.ROOT))) {
            return defaultValue;
        }
        return rs.getBoolean(columnName);
    }

    /**
     * Tries the SQL tables for the three database backends and falls back to warps.json when that
     * attempt fails. When the detected type is JSON it goes straight to the file.
     */
    @Override
    public List<Warp> migrateWarps() throws Exception {
        StorageDetection storageDetection = detectStorage();
        if (storageDetection.type == StorageType.H2 || storageDetection.type == StorageType.SQLITE || storageDetection.type == StorageType.MYSQL) {
            SqlMigrationResult<Warp> sqlResult = migrateWarpsFromSql(storageDetection);
            // A failed result carries an empty list, and rows read before the failure are
            // discarded, so a partly read table never mixes with JSON data; the whole set comes
            // from the JSON file.
            if (sqlResult.successful) {
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + sqlResult.data.size() + " warps from EliteEssentials (SQL)");
                return sqlResult.data;
            }
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Falling back to JSON warps migration due to SQL migration issue");
        }
        List<Warp> jsonWarps = migrateWarpsFromJson();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + jsonWarps.size() + " warps from EliteEssentials (JSON)");
        return jsonWarps;
    }

    /**
     * Same detect, SQL, then JSON-fallback sequence as migrateWarps, using the homes table or the
     * per-player JSON files.
     */
    @Override
    public List<Home> migrateHomes() throws Exception {
        StorageDetection storageDetection = detectStorage();
        if (storageDetection.type == StorageType.H2 || storageDetection.type == StorageType.SQLITE || storageDetection.type == StorageType.MYSQL) {
            SqlMigrationResult<Home> sqlResult = migrateHomesFromSql(storageDetection);
            if (sqlResult.successful) {
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + sqlResult.data.size() + " homes from EliteEssentials (SQL)");
                return sqlResult.data;
            }
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Falling back to JSON homes migration due to SQL migration issue");
        }
        List<Home> jsonHomes = migrateHomesFromJson();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + jsonHomes.size() + " homes from EliteEssentials (JSON)");
        return jsonHomes;
    }

    /**
     * Same detect, SQL, then JSON-fallback sequence as migrateWarps, using the spawns table or
     * spawn.json.
     */
    @Override
    public List<Spawn> migrateSpawns() throws Exception {
        StorageDetection storageDetection = detectStorage();
        if (storageDetection.type == StorageType.H2 || storageDetection.type == StorageType.SQLITE || storageDetection.type == StorageType.MYSQL) {
            SqlMigrationResult<Spawn> sqlResult = migrateSpawnsFromSql(storageDetection);
            if (sqlResult.successful) {
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + sqlResult.data.size() + " spawns from EliteEssentials (SQL)");
                return sqlResult.data;
            }
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Falling back to JSON spawns migration due to SQL migration issue");
        }
        List<Spawn> jsonSpawns = migrateSpawnsFromJson();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + jsonSpawns.size() + " spawns from EliteEssentials (JSON)");
        return jsonSpawns;
    }

    /**
     * Kits are read only from kits.json whatever the storage type. A missing file or an empty
     * array gives an empty list, a single bad kit is logged and skipped, but an error reading or
     * parsing the file is logged and rethrown to the caller.
     */
    @Override
    public List<Kit> migrateKitsList() throws Exception {
        File kitsFile = new File(migrationSourceDir, "kits.json");
        if (!kitsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No kits.json found for EliteEssentials migration");
            return new ArrayList<>();
        }
        List<Kit> migratedKits = new ArrayList<>();
        try (FileReader reader = new FileReader(kitsFile)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // EliteKitData objects instead of plain maps.
            Type type = new TypeToken<List<EliteKitData>>(){}.getType();
            List<EliteKitData> eliteKits = GSON.fromJson(reader, type);
            // Gson returns null for an empty file, so both null and an empty array lead to the
            // same warning and empty result.
            if (eliteKits == null || eliteKits.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No kits found in EliteEssentials kits.json");
                return migratedKits;
            }
            for (EliteKitData kitData : eliteKits) {
                try {
                    Kit kit = convertKit(kitData);
                    migratedKits.add(kit);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated kit: " + kitData.id + " (" + kitData.displayName + ") with " + (kitData.items != null ? kitData.items.size() : 0) + " item(s)");
                } catch (Exception e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate kit '" + kitData.id + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading EliteEssentials kits.json: " + e.getMessage(), e);
            throw e;
        }
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + migratedKits.size() + " kit(s) from EliteEssentials");
        return migratedKits;
    }

    /**
     * Builds one Kit from the source record. It converts the cooldown, sorts each item into one of
     * four containers by its section name, then sizes each container. Items with no id, no section
     * or a quantity of zero or less are skipped, and only the items themselves are logged.
     */
    @Nonnull
    private Kit convertKit(@Nonnull EliteKitData kitData) {
        long cooldownMs;
        // A one-time kit takes the -1 marker and ignores its cooldown. Otherwise the cooldown is
        // in seconds: 300 becomes 300 * 1000L = 300,000 ms, computed in long so it cannot overflow
        // int, and zero or negative becomes 0.
        if (kitData.onetime) {
            cooldownMs = ONE_TIME_KIT_COOLDOWN;
        } else {
            cooldownMs = kitData.cooldown > 0 ? kitData.cooldown * 1000L : 0L;
        }
        SerializableItemContainer hotbar = new SerializableItemContainer();
        SerializableItemContainer storage = new SerializableItemContainer();
        SerializableItemContainer armor = new SerializableItemContainer();
        SerializableItemContainer utility = new SerializableItemContainer();
        if (kitData.items != null) {
            for (EliteKitItem item : kitData.items) {
                // Entries missing an item id or a section are dropped without a log line, unlike
                // bad quantities and unknown sections, which are logged.
                if (item.itemId == null || item.section == null) continue;
                if (item.quantity <= 0) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping item '" + item.itemId + "' in kit '" + kitData.id + "': invalid quantity " + item.quantity);
                    continue;
                }
                ItemStack stack = new ItemStack(item.itemId, item.quantity);
                short slot = (short)item.slot;
                // Section matching ignores case, so "Hotbar" and "HOTBAR" both land in the hotbar.
                // Any other section, such as "backpack", logs a warning and the item is dropped.
                switch (item.section.toLowerCase()) {
                    case "hotbar": {
                        // put replaces any earlier stack in the same slot, so when two items share
                        // a section and slot, the one later in the list wins.
                        hotbar.getItems().put(slot, stack);
                        break;
                    }
                    case "storage": {
                        storage.getItems().put(slot, stack);
                        break;
                    }
                    case "armor": {
                        armor.getItems().put(slot, stack);
                        break;
                    }
                    case "utility": {
                        utility.getItems().put(slot, stack);
                        break;
                    }
                    default: {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Unknown section '" + item.section + "' for item '" + item.itemId + "' in kit '" + kitData.id + "'");
                    }
                }
            }
        }
        // Sizing happens after all items are placed so that a slot number beyond the default size
        // (9 hotbar, 30 storage, 4 armor, 4 utility) enlarges the container instead of being left
        // outside it.
        hotbar.setCapacity(EliteEssentialsMigration.computeCapacity(hotbar, (short)9));
        storage.setCapacity(EliteEssentialsMigration.computeCapacity(storage, (short)30));
        armor.setCapacity(EliteEssentialsMigration.computeCapacity(armor, (short)4));
        utility.setCapacity(EliteEssentialsMigration.computeCapacity(utility, (short)4));
        // The Kit constructor is given the containers in the order storage, armor, hotbar,
        // utility, which differs from the order they were filled above.
        return new Kit(kitData.id, cooldownMs, storage, armor, hotbar, utility);
    }

    /**
     * Same detect, SQL, then JSON-fallback sequence as migrateWarps, using the players table plus
     * its two side tables, or the per-player JSON files.
     */
    @Override
    public List<User> migrateUsers() throws Exception {
        StorageDetection storageDetection = detectStorage();
        if (storageDetection.type == StorageType.H2 || storageDetection.type == StorageType.SQLITE || storageDetection.type == StorageType.MYSQL) {
            SqlMigrationResult<User> sqlResult = migrateUsersFromSql(storageDetection);
            if (sqlResult.successful) {
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + sqlResult.data.size() + " users from EliteEssentials (SQL)");
                return sqlResult.data;
            }
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Falling back to JSON users migration due to SQL migration issue");
        }
        List<User> jsonUsers = migrateUsersFromJson();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Migrated " + jsonUsers.size() + " users from EliteEssentials (JSON)");
        return jsonUsers;
    }

    /**
     * Precedence runs config.json first, then an SQLite file, then H2 files, then JSON data files,
     * and finally plain JSON as a default. A readable config with a storage section therefore
     * decides the backend even when its database file is absent, and an SQL failure is then
     * handled by the callers' JSON fallback.
     */
    private StorageDetection detectStorage() {
        File configFile = new File(migrationSourceDir, CONFIG_FILE_NAME);
        StorageDetection detection = readStorageDetectionFromConfig(configFile);
        if (detection != null) {
            return detection;
        }
        // SQLite is probed before H2, so a folder holding both kinds of database file is treated
        // as SQLite.
        if (hasSqliteDatabaseFiles()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] EliteEssentials storage auto-detection: SQLite (database file found)");
            return new StorageDetection(StorageType.SQLITE, DEFAULT_TABLE_PREFIX, null);
        }
        if (hasH2DatabaseFiles()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] EliteEssentials storage auto-detection: H2 (database files found)");
            return new StorageDetection(StorageType.H2, DEFAULT_TABLE_PREFIX, null);
        }
        if (hasJsonDataFiles()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] EliteEssentials storage auto-detection: JSON (data files found)");
            return new StorageDetection(StorageType.JSON, DEFAULT_TABLE_PREFIX, null);
        }
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] EliteEssentials storage auto-detection failed - defaulting to JSON");
        return new StorageDetection(StorageType.JSON, DEFAULT_TABLE_PREFIX, null);
    }

    /**
     * Returns null, which lets detectStorage probe files instead, when the file is missing, has no
     * "storage" object, or cannot be read or parsed. Once a storage object exists it always
     * returns a result, even for an unknown storage type.
     */
    private StorageDetection readStorageDetectionFromConfig(File configFile) {
        if (!configFile.exists()) {
            return null;
        }
        try (FileReader reader = new FileReader(configFile)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null || !root.has("storage") || !root.get("storage").isJsonObject()) {
                return null;
            }
            JsonObject storage = root.getAsJsonObject("storage");
            // A missing or non-primitive storageType counts as "json". The value is lower-cased
            // and trimmed, so " MySQL " matches the mysql case.
            String storageType = STORAGE_JSON;
            if (storage.has("storageType") && storage.get("storageType").isJsonPrimitive()) {
                storageType = storage.get("storageType").getAsString().toLowerCase(Locale.ROOT).trim();
            }
            // The table prefix is read only from the mysql object but applies to every SQL
            // backend. Example: storageType "sqlite" with mysql.tablePrefix "x_" reads tables
            // x_warps, x_homes and so on from the SQLite file.
            JsonObject mysql = storage.has("mysql") && storage.get("mysql").isJsonObject() ? storage.getAsJsonObject("mysql") : null;
            String tablePrefix = DEFAULT_TABLE_PREFIX;
            if (mysql != null && mysql.has("tablePrefix") && mysql.get("tablePrefix").isJsonPrimitive()) {
                String prefix = mysql.get("tablePrefix").getAsString();
                if (prefix != null && !prefix.isBlank()) {
                    tablePrefix = prefix;
                }
            }
            // Any unrecognised value, such as "postgres", resolves to JSON rather than null, so
            // file probing is skipped in that case.
            StorageType resolvedType = switch (storageType) {
                case STORAGE_H2 -> StorageType.H2;
                case STORAGE_SQLITE -> StorageType.SQLITE;
                case STORAGE_MYSQL -> StorageType.MYSQL;
                case STORAGE_JSON -> StorageType.JSON;
                default -> StorageType.JSON;
            };
            MysqlConnectionInfo mysqlInfo = null;
            // Connection details are filled only for MySQL. With no mysql object at all,
            // getJsonString and getJsonInt receive null and every field takes its default:
            // localhost, 3306, database eliteessentials, user root, empty password.
            if (resolvedType == StorageType.MYSQL) {
                mysqlInfo = new MysqlConnectionInfo();
                mysqlInfo.host = getJsonString(mysql, "host", "localhost");
                mysqlInfo.port = getJsonInt(mysql, "port", 3306);
                mysqlInfo.database = getJsonString(mysql, "database", "eliteessentials");
                mysqlInfo.username = getJsonString(mysql, "username", "root");
                mysqlInfo.password = getJsonString(mysql, "password", "");
            }
            LOGGER.at(Level.INFO).log("[EssentialsPlus] EliteEssentials storage auto-detection from config: " + resolvedType.name());
            return new StorageDetection(resolvedType, tablePrefix, mysqlInfo);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to parse EliteEssentials config.json for storage detection: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Either the newer .mv.db file or the older .h2.db file counts as an H2 database.
     */
    private boolean hasH2DatabaseFiles() {
        File mvDb = new File(migrationSourceDir, H2_DATABASE_MV);
        File legacyDb = new File(migrationSourceDir, H2_DATABASE_LEGACY);
        return mvDb.exists() || legacyDb.exists();
    }

    private boolean hasSqliteDatabaseFiles() {
        File sqliteDb = new File(migrationSourceDir, SQLITE_DATABASE);
        return sqliteDb.exists();
    }

    /**
     * Reports JSON data when warps.json or spawn.json exists, or when the players folder holds at
     * least one .json file. kits.json is not checked, so a folder with only kits falls through to
     * the default-JSON branch.
     */
    private boolean hasJsonDataFiles() {
        if (new File(migrationSourceDir, "warps.json").exists()) {
            return true;
        }
        if (new File(migrationSourceDir, "spawn.json").exists()) {
            return true;
        }
        File playersDir = new File(migrationSourceDir, "players");
        if (playersDir.isDirectory()) {
            // listFiles returns null when the directory cannot be listed, which is treated the
            // same as finding no files.
            File[] playerFiles = playersDir.listFiles((dir, name) -> name.endsWith(".json"));
            return playerFiles != null && playerFiles.length > 0;
        }
        return false;
    }

    /**
     * Reads every row of the warps table. A missing table or any exception returns failure so the
     * caller falls back to JSON, while rows lacking a name or world, or whose world cannot be
     * resolved, are skipped and do not count as failure.
     */
    private SqlMigrationResult<Warp> migrateWarpsFromSql(StorageDetection detection) {
        List<Warp> migratedWarps = new ArrayList<>();
        String tableName = detection.tablePrefix + TABLE_WARPS;
        try (Connection connection = openSqlConnection(detection)) {
            if (!tableExists(connection, tableName)) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL table not found for warps migration: " + tableName);
                return SqlMigrationResult.failure();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName)) {
                Set<String> columns = getResultSetColumns(rs);
                while (rs.next()) {
                    String warpName = getStringColumn(rs, columns, "name");
                    String worldName = getStringColumn(rs, columns, "world");
                    if (warpName == null || worldName == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL warp row due to missing required columns (name/world)");
                        continue;
                    }
                    UUID worldUuid = getWorldUuidByName(worldName);
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL warp '" + warpName + "' - could not resolve world: " + worldName);
                        continue;
                    }
                    // Missing coordinate or angle columns default to 0, so a table without yaw and
                    // pitch still migrates with a zero facing.
                    double x = getDoubleColumn(rs, columns, "x", 0.0);
                    double y = getDoubleColumn(rs, columns, "y", 0.0);
                    double z = getDoubleColumn(rs, columns, "z", 0.0);
                    float yaw = getFloatColumn(rs, columns, "yaw", 0.0f);
                    float pitch = getFloatColumn(rs, columns, "pitch", 0.0f);
                    // Pitch is passed before yaw and the third rotation component is zero. The
                    // same argument order is used by every reader in this class.
                    Warp warp = new Warp(warpName, new Vector3d(x, y, z), new Rotation3f(pitch, yaw, 0.0f), worldUuid);
                    migratedWarps.add(warp);
                }
            }
            // An existing but empty table still counts as success, so the JSON fallback does not
            // run and the result is empty.
            return SqlMigrationResult.success(migratedWarps);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL warps migration failed: " + e.getMessage(), e);
            return SqlMigrationResult.failure();
        }
    }

    /**
     * Like migrateWarpsFromSql, but each row also needs an owner uuid. A uuid that UUID.fromString
     * rejects skips only that row.
     */
    private SqlMigrationResult<Home> migrateHomesFromSql(StorageDetection detection) {
        List<Home> migratedHomes = new ArrayList<>();
        String tableName = detection.tablePrefix + TABLE_HOMES;
        try (Connection connection = openSqlConnection(detection)) {
            if (!tableExists(connection, tableName)) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL table not found for homes migration: " + tableName);
                return SqlMigrationResult.failure();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName)) {
                Set<String> columns = getResultSetColumns(rs);
                while (rs.next()) {
                    String uuidString = getStringColumn(rs, columns, "uuid");
                    String homeName = getStringColumn(rs, columns, "name");
                    String worldName = getStringColumn(rs, columns, "world");
                    if (uuidString == null || homeName == null || worldName == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL home row due to missing required columns (uuid/name/world)");
                        continue;
                    }
                    UUID playerUuid;
                    try {
                        playerUuid = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL home row with invalid uuid: " + uuidString);
                        continue;
                    }
                    UUID worldUuid = getWorldUuidByName(worldName);
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL home '" + homeName + "' - could not resolve world: " + worldName);
                        continue;
                    }
                    double x = getDoubleColumn(rs, columns, "x", 0.0);
                    double y = getDoubleColumn(rs, columns, "y", 0.0);
                    double z = getDoubleColumn(rs, columns, "z", 0.0);
                    float yaw = getFloatColumn(rs, columns, "yaw", 0.0f);
                    float pitch = getFloatColumn(rs, columns, "pitch", 0.0f);
                    Home home = new Home(playerUuid, homeName, new Vector3d(x, y, z), new Rotation3f(pitch, yaw, 0.0f), worldUuid);
                    migratedHomes.add(home);
                }
            }
            return SqlMigrationResult.success(migratedHomes);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL homes migration failed: " + e.getMessage(), e);
            return SqlMigrationResult.failure();
        }
    }

    /**
     * Like migrateWarpsFromSql, except that only the world column is required. Spawns carry no
     * name, and the primary flag chooses their type.
     */
    private SqlMigrationResult<Spawn> migrateSpawnsFromSql(StorageDetection detection) {
        List<Spawn> migratedSpawns = new ArrayList<>();
        String tableName = detection.tablePrefix + TABLE_SPAWNS;
        try (Connection connection = openSqlConnection(detection)) {
            if (!tableExists(connection, tableName)) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL table not found for spawns migration: " + tableName);
                return SqlMigrationResult.failure();
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName)) {
                Set<String> columns = getResultSetColumns(rs);
                while (rs.next()) {
                    String worldName = getStringColumn(rs, columns, "world");
                    if (worldName == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL spawn row due to missing world column value");
                        continue;
                    }
                    UUID worldUuid = getWorldUuidByName(worldName);
                    if (worldUuid == null) {
                        // The name is read only for the warning, so it may print as null when the
                        // column is missing.
                        String spawnName = getStringColumn(rs, columns, "name");
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL spawn '" + spawnName + "' - could not resolve world: " + worldName);
                        continue;
                    }
                    double x = getDoubleColumn(rs, columns, "x", 0.0);
                    double y = getDoubleColumn(rs, columns, "y", 0.0);
                    double z = getDoubleColumn(rs, columns, "z", 0.0);
                    float yaw = getFloatColumn(rs, columns, "yaw", 0.0f);
                    float pitch = getFloatColumn(rs, columns, "pitch", 0.0f);
                    // is_primary true maps to MAIN and false to WORLD. A missing column or a NULL
                    // value both read as false and give WORLD.
                    boolean primary = getBooleanColumn(rs, columns, "is_primary", false);
                    Spawn spawn = new Spawn(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, 0.0f), worldUuid, primary ? SpawnType.MAIN : SpawnType.WORLD);
                    migratedSpawns.add(spawn);
                }
            }
            return SqlMigrationResult.success(migratedSpawns);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL spawns migration failed: " + e.getMessage(), e);
            return SqlMigrationResult.failure();
        }
    }

    /**
     * Builds one User per players row and, when the side tables exist, attaches that player's
     * ignore list and IP history. A missing players table or any exception in the main loop
     * returns failure, while errors inside the side-table loaders are logged there and leave an
     * empty or partial list.
     */
    private SqlMigrationResult<User> migrateUsersFromSql(StorageDetection detection) {
        List<User> migratedUsers = new ArrayList<>();
        String tableName = detection.tablePrefix + TABLE_PLAYERS;
        String ignoredPlayersTable = detection.tablePrefix + TABLE_IGNORED_PLAYERS;
        String ipHistoryTable = detection.tablePrefix + TABLE_IP_HISTORY;
        try (Connection connection = openSqlConnection(detection)) {
            if (!tableExists(connection, tableName)) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL table not found for users migration: " + tableName);
                return SqlMigrationResult.failure();
            }
            // The side tables are checked once before the loop. When one is missing, that field is
            // simply not set on any user, so it keeps whatever the User constructor gave it.
            boolean hasIgnoredPlayersTable = tableExists(connection, ignoredPlayersTable);
            boolean hasIpHistoryTable = tableExists(connection, ipHistoryTable);
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName)) {
                Set<String> columns = getResultSetColumns(rs);
                while (rs.next()) {
                    String uuidString = getStringColumn(rs, columns, "uuid");
                    if (uuidString == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL user row due to missing uuid");
                        continue;
                    }
                    UUID playerUuid;
                    try {
                        playerUuid = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping SQL user row with invalid uuid: " + uuidString);
                        continue;
                    }
                    String name = getStringColumn(rs, columns, "name");
                    // A missing or blank name becomes "Unknown", so a row with a valid uuid is
                    // never dropped for lacking a name, unlike the JSON path, which requires a
                    // name.
                    if (name == null || name.isBlank()) {
                        name = "Unknown";
                    }
                    User user = new User(playerUuid, name);
                    // Each optional field below is set only when positive or non-blank, so zero,
                    // negative or NULL values leave the User's own defaults in place instead of
                    // writing 0.
                    long firstJoin = getLongColumn(rs, columns, "first_join", 0L);
                    if (firstJoin > 0L) {
                        user.setFirstJoinTimestamp(firstJoin);
                    }
                    long lastSeen = getLongColumn(rs, columns, "last_seen", 0L);
                    if (lastSeen > 0L) {
                        user.setLastJoinTimestamp(lastSeen);
                    }
                    double wallet = getDoubleColumn(rs, columns, "wallet", 0.0);
                    if (wallet > 0.0) {
                        user.setBalance(wallet);
                    }
                    String nickname = getStringColumn(rs, columns, "nickname");
                    if (nickname != null && !nickname.isBlank()) {
                        user.setNickname(nickname);
                    }
                    // The source stores play time in seconds. For example 5400 becomes 5,400,000
                    // ms through convertSecondsToMillis, which also caps overflow.
                    long playTimeSeconds = getLongColumn(rs, columns, "play_time", 0L);
                    if (playTimeSeconds > 0L) {
                        user.setPlaytime(convertSecondsToMillis(playTimeSeconds));
                    }
                    // These lookups run extra queries on the same connection while the outer
                    // players result set is still open, one pair of queries per player row.
                    if (hasIgnoredPlayersTable) {
                        user.setIgnoredPlayers(loadIgnoredPlayersFromSql(connection, ignoredPlayersTable, playerUuid));
                    }
                    if (hasIpHistoryTable) {
                        user.setIpHistory(loadIpHistoryFromSql(connection, ipHistoryTable, playerUuid));
                    }
                    migratedUsers.add(user);
                }
            }
            return SqlMigrationResult.success(migratedUsers);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] SQL users migration failed: " + e.getMessage(), e);
            return SqlMigrationResult.failure();
        }
    }

    /**
     * Returns the ignored UUIDs for one player, in the order the database returns them. Null,
     * blank or malformed values are skipped, and any SQL error is logged and returns the entries
     * collected so far rather than failing the user.
     */
    private List<IgnoredPlayer> loadIgnoredPlayersFromSql(Connection connection, String tableName, UUID playerUuid) {
        List<IgnoredPlayer> ignoredPlayers = new ArrayList<>();
        // The table name cannot be a bound parameter, so it is concatenated, while the player uuid
        // is bound as a string to match the stored text form.
        String sql = "SELECT ignored_uuid FROM " + tableName + " WHERE uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ignoredUuidString = rs.getString("ignored_uuid");
                    if (ignoredUuidString == null || ignoredUuidString.isBlank()) {
                        continue;
                    }
                    try {
                        UUID ignoredUuid = UUID.fromString(ignoredUuidString);
                        // The source keeps no name or time for ignore entries, so each gets
                        // "Unknown", the current clock time (read separately per entry), the
                        // never-expires value and false.
                        ignoredPlayers.add(new IgnoredPlayer(ignoredUuid, "Unknown", System.currentTimeMillis(), NEVER_EXPIRES_AT, false));
                    } catch (IllegalArgumentException e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping invalid ignored_uuid for player " + playerUuid + ": " + ignoredUuidString);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to load ignored players for " + playerUuid + ": " + e.getMessage(), e);
        }
        return ignoredPlayers;
    }

    /**
     * Returns one player's IP history sorted by last_used, newest first. Rows with a null or blank
     * IP are skipped, and an SQL error is logged and returns what was read so far.
     */
    private List<IPHistory> loadIpHistoryFromSql(Connection connection, String tableName, UUID playerUuid) {
        List<IPHistory> ipHistoryEntries = new ArrayList<>();
        String sql = "SELECT ip, last_used FROM " + tableName + " WHERE uuid = ? ORDER BY last_used DESC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ip = rs.getString("ip");
                    if (ip == null || ip.isBlank()) {
                        continue;
                    }
                    // A NULL last_used reads as 0 under JDBC getLong and is kept as is. The JSON
                    // path clamps negative values to 0 instead.
                    long lastUsed = rs.getLong("last_used");
                    ipHistoryEntries.add(new IPHistory(ip, lastUsed));
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to load IP history for " + playerUuid + ": " + e.getMessage(), e);
        }
        return ipHistoryEntries;
    }

    /**
     * Opens a JDBC connection for the detected backend; callers close it with try-with-resources.
     * A failed driver load is ignored here, so a missing driver surfaces as an SQLException from
     * DriverManager, which the callers turn into failure and then the JSON fallback. JSON storage
     * reaches the final throw, but no caller passes it.
     */
    private Connection openSqlConnection(StorageDetection detection) throws Exception {
        if (detection.type == StorageType.H2) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Migrating from H2 database (deprecated).");
            String dbPath = new File(migrationSourceDir, H2_DATABASE_BASE_NAME).getAbsolutePath();
            // The path is the base name without extension, since H2 adds its own file suffix.
            // MODE=MySQL turns on H2's MySQL compatibility, and DB_CLOSE_DELAY=-1 keeps the
            // database open until the JVM exits rather than closing it when this connection
            // closes.
            String jdbcUrl = "jdbc:h2:file:" + dbPath + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
            try {
                Class.forName("org.h2.Driver");
            } catch (Exception e) {
            }
            return DriverManager.getConnection(jdbcUrl, "sa", "");
        }
        if (detection.type == StorageType.SQLITE) {
            String dbPath = new File(migrationSourceDir, SQLITE_DATABASE).getAbsolutePath();
            String jdbcUrl = "jdbc:sqlite:" + dbPath;
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (Exception e) {
            }
            return DriverManager.getConnection(jdbcUrl);
        }
        if (detection.type == StorageType.MYSQL) {
            if (detection.mysqlConnectionInfo == null) {
                throw new IllegalStateException("MySQL storage detected but connection info is missing");
            }
            try {
                Class.forName("com.mysql.cj.jdbc.Driver");
            } catch (Exception e) {
            }
            MysqlConnectionInfo mysql = detection.mysqlConnectionInfo;
            String jdbcUrl = "jdbc:mysql://" + mysql.host + ":" + mysql.port + "/" + mysql.database
                    + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";
            return DriverManager.getConnection(jdbcUrl, mysql.username, mysql.password);
        }
        throw new IllegalStateException("Storage type is not SQL: " + detection.type);
    }

    /**
     * Tries the name as given, then in upper case, then in lower case, because getTables matches
     * names case-sensitively on many drivers and H2 stores unquoted identifiers in upper case. Any
     * metadata error is logged and reported as false, which the callers treat as a missing table.
     */
    private boolean tableExists(Connection connection, String tableName) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            if (metaData == null) {
                return false;
            }
            if (tableExistsMeta(metaData, tableName)) {
                return true;
            }
            if (tableExistsMeta(metaData, tableName.toUpperCase(Locale.ROOT))) {
                return true;
            }
            return tableExistsMeta(metaData, tableName.toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to check table existence for '" + tableName + "': " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * getTables treats the name as a pattern in which "_" matches any single character, so
     * "ee_warps" could match other tables; the case-insensitive equality check keeps only an exact
     * match.
     */
    private boolean tableExistsMeta(DatabaseMetaData metaData, String tableName) throws Exception {
        try (ResultSet rs = metaData.getTables(null, null, tableName, new String[]{"TABLE"})) {
            while (rs.next()) {
                String found = rs.getString("TABLE_NAME");
                if (found != null && found.equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the SQL readers tell "read an empty table" (success with no rows) apart from "could not
     * read" (failure), which the public migrate methods need in order to choose the JSON fallback.
     */
    private static class SqlMigrationResult<T> {
        private final boolean successful;
        private final List<T> data;

        private SqlMigrationResult(boolean successful, List<T> data) {
            this.successful = successful;
            this.data = data;
        }

        private static <T> SqlMigrationResult<T> success(List<T> data) {
            return new SqlMigrationResult<>(true, data);
        }

        /**
         * Failure always carries a fresh empty list, so data is never null for either outcome.
         */
        private static <T> SqlMigrationResult<T> failure() {
            return new SqlMigrationResult<>(false, new ArrayList<>());
        }
    }

    /**
     * Reads warps.json as a map of warp name to warp data. Malformed entries, unresolvable worlds
     * and per-entry exceptions are logged and skipped, and a file-level read or parse error is
     * logged as severe and returns the warps collected so far instead of throwing.
     */
    private List<Warp> migrateWarpsFromJson() {
        File warpsFile = new File(migrationSourceDir, "warps.json");
        if (!warpsFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps.json found for EliteEssentials migration");
            return new ArrayList<>();
        }
        List<Warp> migratedWarps = new ArrayList<>();
        try (FileReader reader = new FileReader(warpsFile)) {
            Type type = new TypeToken<Map<String, EliteWarpData>>(){}.getType();
            Map<String, EliteWarpData> eliteWarps = GSON.fromJson(reader, type);
            if (eliteWarps == null || eliteWarps.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No warps found in EliteEssentials warps.json");
                return migratedWarps;
            }
            for (Map.Entry<String, EliteWarpData> entry : eliteWarps.entrySet()) {
                // The map key becomes the warp name; the name field inside the entry is not used.
                String warpName = entry.getKey();
                EliteWarpData warpData = entry.getValue();
                try {
                    if (warpData == null || warpData.location == null || warpData.location.world == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping malformed warp entry: " + warpName);
                        continue;
                    }
                    UUID worldUuid = getWorldUuidByName(warpData.location.world);
                    if (worldUuid == null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warpName + "' - could not resolve world: " + warpData.location.world);
                        continue;
                    }
                    Vector3d position = new Vector3d(warpData.location.x, warpData.location.y, warpData.location.z);
                    Rotation3f rotation = new Rotation3f(warpData.location.pitch, warpData.location.yaw, 0.0f);
                    Warp warp = new Warp(warpName, position, rotation, worldUuid);
                    migratedWarps.add(warp);
                } catch (Exception e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate warp '" + warpName + "': " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading EliteEssentials warps.json: " + e.getMessage(), e);
        }
        return migratedWarps;
    }

    /**
     * Collects homes from every .json file in the players folder, with each file holding one
     * player. A bad file is logged and skipped without stopping the others, and a bad home inside
     * a good file skips only that home.
     */
    private List<Home> migrateHomesFromJson() {
        File playersDir = new File(migrationSourceDir, "players");
        if (!playersDir.exists() || !playersDir.isDirectory()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No players directory found for EliteEssentials migration");
            return new ArrayList<>();
        }
        List<Home> migratedHomes = new ArrayList<>();
        File[] playerFiles = playersDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (playerFiles == null || playerFiles.length == 0) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No player files found in EliteEssentials players directory");
            return migratedHomes;
        }
        for (File playerFile : playerFiles) {
            try (FileReader reader = new FileReader(playerFile)) {
                ElitePlayerData playerData = GSON.fromJson(reader, ElitePlayerData.class);
                // Files without a uuid or without any homes are skipped silently, before the uuid
                // is parsed, so an invalid uuid is reported only for players who have homes.
                if (playerData == null || playerData.uuid == null) {
                    continue;
                }
                if (playerData.homes == null || playerData.homes.isEmpty()) {
                    continue;
                }
                UUID playerUuid;
                try {
                    playerUuid = UUID.fromString(playerData.uuid);
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in file: " + playerFile.getName());
                    continue;
                }
                // The key of the homes map becomes the home name, matching the way warps are named
                // from their map key.
                for (Map.Entry<String, EliteHomeData> homeEntry : playerData.homes.entrySet()) {
                    String homeName = homeEntry.getKey();
                    EliteHomeData homeData = homeEntry.getValue();
                    try {
                        if (homeData == null || homeData.location == null || homeData.location.world == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping malformed home entry '" + homeName + "' in file " + playerFile.getName());
                            continue;
                        }
                        UUID worldUuid = getWorldUuidByName(homeData.location.world);
                        if (worldUuid == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + homeName + "' - could not resolve world: " + homeData.location.world);
                            continue;
                        }
                        Vector3d position = new Vector3d(homeData.location.x, homeData.location.y, homeData.location.z);
                        Rotation3f rotation = new Rotation3f(homeData.location.pitch, homeData.location.yaw, 0.0f);
                        Home home = new Home(playerUuid, homeName, position, rotation, worldUuid);
                        migratedHomes.add(home);
                    } catch (Exception e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate home '" + homeName + "': " + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error reading player file " + playerFile.getName() + ": " + e.getMessage(), e);
            }
        }
        return migratedHomes;
    }

    /**
     * Reads spawn.json as a map from a bucket key to a list of spawn points, then flattens every
     * list into one result. Null lists and malformed points are skipped, and a file-level error is
     * logged as severe and returns what was collected so far.
     */
    private List<Spawn> migrateSpawnsFromJson() {
        File spawnFile = new File(migrationSourceDir, "spawn.json");
        if (!spawnFile.exists()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No spawn.json found for EliteEssentials migration");
            return new ArrayList<>();
        }
        List<Spawn> migratedSpawns = new ArrayList<>();
        try (FileReader reader = new FileReader(spawnFile)) {
            Type type = new TypeToken<Map<String, List<EliteSpawnPoint>>>(){}.getType();
            Map<String, List<EliteSpawnPoint>> spawnData = GSON.fromJson(reader, type);
            if (spawnData == null || spawnData.isEmpty()) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] No spawns found in EliteEssentials spawn.json");
                return migratedSpawns;
            }
            for (Map.Entry<String, List<EliteSpawnPoint>> worldEntry : spawnData.entrySet()) {
                List<EliteSpawnPoint> spawnPoints = worldEntry.getValue();
                if (spawnPoints == null) {
                    continue;
                }
                for (EliteSpawnPoint spawnPoint : spawnPoints) {
                    try {
                        // Each point's own world field is resolved, not the bucket key, which
                        // appears only in the warning text.
                        if (spawnPoint == null || spawnPoint.world == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping malformed spawn entry in world bucket " + worldEntry.getKey());
                            continue;
                        }
                        UUID worldUuid = getWorldUuidByName(spawnPoint.world);
                        if (worldUuid == null) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping spawn '" + spawnPoint.name + "' - could not resolve world: " + spawnPoint.world);
                            continue;
                        }
                        Spawn spawn = new Spawn(new Vector3d(spawnPoint.x, spawnPoint.y, spawnPoint.z), new Rotation3f(spawnPoint.pitch, spawnPoint.yaw, 0.0f), worldUuid, spawnPoint.primary ? SpawnType.MAIN : SpawnType.WORLD);
                        migratedSpawns.add(spawn);
                    } catch (Exception e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to migrate spawn '" + (spawnPoint != null ? spawnPoint.name : "unknown") + "': " + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error reading EliteEssentials spawn.json: " + e.getMessage(), e);
        }
        return migratedSpawns;
    }

    /**
     * Builds one User per player file, applying the same positive-only rules as the SQL path. A
     * file with a missing uuid or name, or an invalid uuid, is logged and skipped, and any other
     * error in a file skips that file only.
     */
    private List<User> migrateUsersFromJson() {
        File playersDir = new File(migrationSourceDir, "players");
        if (!playersDir.exists() || !playersDir.isDirectory()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No players directory found for EliteEssentials migration");
            return new ArrayList<>();
        }
        List<User> migratedUsers = new ArrayList<>();
        File[] playerFiles = playersDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (playerFiles == null || playerFiles.length == 0) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] No player files found in EliteEssentials players directory");
            return migratedUsers;
        }
        for (File playerFile : playerFiles) {
            try (FileReader reader = new FileReader(playerFile)) {
                ElitePlayerData playerData = GSON.fromJson(reader, ElitePlayerData.class);
                // Unlike the SQL path, which substitutes "Unknown", a missing name here drops the
                // whole player.
                if (playerData == null || playerData.uuid == null || playerData.name == null) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player data in file: " + playerFile.getName());
                    continue;
                }
                UUID playerUuid;
                try {
                    playerUuid = UUID.fromString(playerData.uuid);
                } catch (IllegalArgumentException e) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid player UUID in file: " + playerFile.getName());
                    continue;
                }
                User user = new User(playerUuid, playerData.name);
                if (playerData.firstJoin > 0L) {
                    user.setFirstJoinTimestamp(playerData.firstJoin);
                }
                if (playerData.lastSeen > 0L) {
                    user.setLastJoinTimestamp(playerData.lastSeen);
                }
                if (playerData.wallet > 0.0) {
                    user.setBalance(playerData.wallet);
                }
                if (playerData.nickname != null && !playerData.nickname.isBlank()) {
                    user.setNickname(playerData.nickname);
                }
                if (playerData.playTime > 0L) {
                    user.setPlaytime(convertSecondsToMillis(playerData.playTime));
                }
                // Each valid UUID string becomes an ignore entry with the same placeholder values
                // as the SQL loader, and malformed strings are logged and left out.
                List<IgnoredPlayer> ignoredPlayers = new ArrayList<>();
                if (playerData.ignoredPlayers != null) {
                    for (String ignoredUuidString : playerData.ignoredPlayers) {
                        if (ignoredUuidString == null || ignoredUuidString.isBlank()) {
                            continue;
                        }
                        try {
                            UUID ignoredUuid = UUID.fromString(ignoredUuidString);
                            ignoredPlayers.add(new IgnoredPlayer(ignoredUuid, "Unknown", System.currentTimeMillis(), NEVER_EXPIRES_AT, false));
                        } catch (IllegalArgumentException e) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping invalid ignored player UUID for " + playerUuid + ": " + ignoredUuidString);
                        }
                    }
                }
                // The ignore list and the IP history are both set even when empty, so a migrated
                // JSON user always carries these two lists, while an SQL user gets them only when
                // the side table exists.
                user.setIgnoredPlayers(ignoredPlayers);
                List<IPHistory> ipHistoryEntries = new ArrayList<>();
                if (playerData.ipHistory != null) {
                    for (EliteIpHistoryEntry ipEntry : playerData.ipHistory) {
                        if (ipEntry == null || ipEntry.ip == null || ipEntry.ip.isBlank()) {
                            continue;
                        }
                        // Negative lastUsed values are clamped to 0, and a missing value already
                        // reads as 0 because Gson leaves the long at its default.
                        ipHistoryEntries.add(new IPHistory(ipEntry.ip, Math.max(0L, ipEntry.lastUsed)));
                    }
                }
                user.setIpHistory(ipHistoryEntries);
                migratedUsers.add(user);
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error reading player file " + playerFile.getName() + ": " + e.getMessage(), e);
            }
        }
        return migratedUsers;
    }

    /**
     * This and the classes below mirror the JSON layout field for field and are filled by Gson
     * through reflection using the private no-argument constructors; no other code in this class
     * constructs them.
     */
    private static class EliteWarpData {
        String name;
        LocationData location;
        String permission;
        String createdBy;
        long createdAt;

        private EliteWarpData() {
        }
    }

    private static class EliteHomeData {
        String name;
        LocationData location;
        long createdAt;

        private EliteHomeData() {
        }
    }

    /**
     * Shared location shape for warps and homes. Missing numeric fields stay 0, and only a missing
     * world makes an entry count as malformed.
     */
    private static class LocationData {
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;

        private LocationData() {
        }
    }

    /**
     * One player file. homes feeds migrateHomesFromJson and the remaining fields feed
     * migrateUsersFromJson. firstJoin and lastSeen are passed to the User unchanged, while
     * playTime is in seconds and is converted to milliseconds.
     */
    private static class ElitePlayerData {
        String uuid;
        String name;
        String nickname;
        long firstJoin;
        long lastSeen;
        long playTime;
        double wallet;
        Map<String, EliteHomeData> homes;
        List<Object> backHistory;
        List<Object> kitClaims;
        Map<String, Object> kitCooldowns;
        /**
         * Read as a set, so duplicate UUID strings in the file collapse to one ignore entry.
         */
        Set<String> ignoredPlayers;
        List<EliteIpHistoryEntry> ipHistory;

        private ElitePlayerData() {
        }
    }

    private static class EliteIpHistoryEntry {
        String ip;
        long lastUsed;

        private EliteIpHistoryEntry() {
        }
    }

    /**
     * One kit record from kits.json. cooldown is in seconds and is ignored when onetime is true,
     * and id becomes the Kit's name.
     */
    private static class EliteKitData {
        String id;
        String displayName;
        String description;
        String icon;
        int cooldown;
        boolean replaceInventory;
        boolean onetime;
        boolean starterKit;
        List<EliteKitItem> items;

        private EliteKitData() {
        }
    }

    /**
     * section selects hotbar, storage, armor or utility without regard to case, slot is cast to
     * short as the container key, and quantity must be positive for the item to be kept.
     */
    private static class EliteKitItem {
        String itemId;
        int quantity;
        String section;
        int slot;

        private EliteKitItem() {
        }
    }

    /**
     * One spawn point from spawn.json. primary selects the MAIN spawn type, and world must resolve
     * to a world UUID for the point to be kept.
     */
    private static class EliteSpawnPoint {
        String name;
        boolean primary;
        boolean protection;
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;

        private EliteSpawnPoint() {
        }
    }
}
