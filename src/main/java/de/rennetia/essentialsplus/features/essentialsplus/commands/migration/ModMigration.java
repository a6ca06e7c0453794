/*
 * Defines the shared flow for importing another mod's data. A subclass supplies the readers for
 * each data type, and migrate calls them in a fixed order (warps, homes, spawns, kits, users),
 * recording only how many items each returned in a MigrationResult. Warps and homes are required:
 * an exception from either ends the run as failed. Failures in spawns, kits or users are swallowed
 * and counted as zero. Subclasses get their source folder resolved at construction and can map
 * world names to world UUIDs through the server's Universe.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Base class for mod data migrations.
 * Each mod-specific migration should extend this class.
 */
public abstract class ModMigration {

    /**
     * Static and protected, so every subclass logs through this one logger.
     */
    protected static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    protected final File migrationSourceDir;
    protected final String modName;

    public ModMigration(String migrationSourceDir, String modName) {
        // The source path is resolved against the parent of this plugin's data directory, the
        // folder that holds each plugin's data. TheEconomy's "../universe/EconomySystem" therefore
        // points one level above that folder.
        File pluginDir = EssentialsPlus.getPlugin().getDataDirectory().toFile().getParentFile();
        this.migrationSourceDir = new File(pluginDir, migrationSourceDir);
        this.modName = modName;
    }

    /**
     * Migrate warps from the mod
     */
    public abstract List<Warp> migrateWarps() throws Exception;

    /**
     * Migrate homes from the mod
     */
    public abstract List<Home> migrateHomes() throws Exception;

    /**
     * Migrate spawns from the mod
     */
    public List<Spawn> migrateSpawns() throws Exception {
        // Default for mods without spawns: an empty list, counted as zero.
        return new ArrayList<>();
    }

    /**
     * Migrate kits from the mod
     */
    public int migrateKits() throws Exception {
        // Counts the list from migrateKitsList, so a subclass may override either method; with
        // neither overridden the count is 0.
        return migrateKitsList().size();
    }

    public List<Kit> migrateKitsList() throws Exception {
        return new ArrayList<>();
    }

    /**
     * Migrate users/player data from the mod.
     */
    public List<User> migrateUsers() throws Exception {
        // Empty by default; subclasses with player data, such as balances, override it.
        return new ArrayList<>();
    }

    /**
     * Perform the complete migration.
     * @return MigrationResult with statistics
     */
    public MigrationResult migrate() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting migration from " + modName + "...");

        // Starts with success false and every count at 0, so an early exception leaves zeros for
        // each step not reached.
        MigrationResult result = new MigrationResult(modName);

        // Warps and homes sit directly in the outer try, so an exception from either skips every
        // later step and marks the whole migration failed.
        try {
            // Migrate warps
            List<Warp> warps = migrateWarps();
            // A null list is treated like an empty one.
            if (warps != null) {
                result.setWarpsCount(warps.size());
            } else {
                result.setWarpsCount(0);
            }

            // Migrate homes
            List<Home> homes = migrateHomes();
            if (homes != null) {
                result.setHomesCount(homes.size());
            } else {
                result.setHomesCount(0);
            }

            // Migrate spawns
            try {
                // Spawns, kits and users each have their own try, so a reader that throws only
                // zeroes its own count and the run can still succeed.
                List<Spawn> spawns = migrateSpawns();
                if (spawns != null) {
                    result.setSpawnsCount(spawns.size());
                } else {
                    result.setSpawnsCount(0);
                }
            } catch (Exception e) {
                result.setSpawnsCount(0);
            }

            // Migrate kits
            try {
                int kitsCount = migrateKits();
                result.setKitsCount(kitsCount);
            } catch (Exception e) {
                result.setKitsCount(0);
            }

            // Same isolation for users: TheEconomy's reader rethrowing on an unreadable
            // Balances.json gives a usersCount of 0, not a failed run.
            try {
                List<User> users = migrateUsers();
                if (users != null) {
                    result.setUsersCount(users.size());
                } else {
                    result.setUsersCount(0);
                }
            } catch (Exception e) {
                result.setUsersCount(0);
            }

            // Reached only if both warps and homes returned without throwing.
            result.setSuccess(true);

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Migration from " + modName + " completed successfully!");
            LOGGER.at(Level.INFO).log(result.getSummary());

        } catch (Exception e) {
            result.setSuccess(false);
            // getMessage can be null, in which case the summary reads "Failed: null".
            result.setErrorMessage(e.getMessage());
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Migration from " + modName + " failed: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Helper to find world UUID by name
     */
    protected UUID getWorldUuidByName(String worldName) {
        // Matches names ignoring case. With no match it falls back to the first world the map
        // yields, and it returns null when there are no worlds or the lookup throws.
        try {
            for (World world : Universe.get().getWorlds().values()) {
                if (world.getName().equalsIgnoreCase(worldName)) {
                    return world.getWorldConfig().getUuid();
                }
            }

            // If world not found, try to get the first available world
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Could not find world UUID for world name: " + worldName + ". Using first available world.");
            Map<String, World> worlds = Universe.get().getWorlds();
            if (!worlds.isEmpty()) {
                // Which world counts as first depends on the map's iteration order.
                return worlds.values().iterator().next().getWorldConfig().getUuid();
            }

            return null;
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error finding world UUID: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Result of a migration operation
     */
    public static class MigrationResult {
        /**
         * Lombok generates the getters and setters; modName is fixed at construction and has no
         * setter.
         */
        @Getter
        private final String modName;
        @Getter
        @Setter
        private boolean success;
        @Getter
        @Setter
        private int warpsCount;
        @Getter
        @Setter
        private int homesCount;
        @Getter
        @Setter
        private int spawnsCount;
        @Getter
        @Setter
        private int kitsCount;
        @Getter
        @Setter
        private int usersCount;
        @Getter
        @Setter
        private String errorMessage;

        /**
         * errorMessage stays null until a failure sets it.
         */
        public MigrationResult(String modName) {
            this.modName = modName;
            this.success = false;
            this.warpsCount = 0;
            this.homesCount = 0;
            this.spawnsCount = 0;
            this.kitsCount = 0;
            this.usersCount = 0;
        }

        /**
         * A failed result reports only the error, while a successful one lists all five counts,
         * e.g. "[TheEconomy Migration] Success - Warps: 0, Homes: 0, Spawns: 0, Kits: 0, Users:
         * 3".
         */
        public String getSummary() {
            if (!success) {
                return String.format("[%s Migration] Failed: %s", modName, errorMessage);
            }
            return String.format(
                    "[%s Migration] Success - Warps: %d, Homes: %d, Spawns: %d, Kits: %d, Users: %d",
                    modName, warpsCount, homesCount, spawnsCount, kitsCount, usersCount
            );
        }
    }
}
