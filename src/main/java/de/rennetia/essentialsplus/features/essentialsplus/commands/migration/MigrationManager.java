/*
 * Copies data exported by other server mods into this plugin's managers. Each public migrateFrom
 * method first checks that the given directory exists. It then asks a source-specific migration
 * object to run migrate(), and only if that result reports success does it pull out lists of
 * warps, homes, spawns, kits or users. Each non-empty list goes to a private apply method, which
 * writes into the manager obtained from EssentialsPlus and clears that category first when merge
 * is false. The public methods catch exceptions themselves and report failure through the success
 * flag and error message of the MigrationResult they return.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.migration;

import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.IPHistory;
import de.rennetia.essentialsplus.common.user.IgnoredPlayer;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.user.UserManager;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;
import de.rennetia.essentialsplus.features.server.kits.kit.KitsManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnsManager;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Manages the migration process for different mods.
 */
public class MigrationManager {

  /**
   * One logger serves every method here. Each message writes the [EssentialsPlus] prefix into its
   * own string; the logger does not add it.
   */
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  /**
   * Performs migration from HomesPlus.
   *
   * @param sourceDirectory The HomesPlus plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHomesPlus(File sourceDirectory, boolean merge) {
    // Runs the HomesPlus import in the order homes, spawns, user data. Unlike most other sources
    // here, it has no warp or kit step. The result returned on the normal path is the object from
    // migrate(), so a spawn or user step that throws still leaves the call reporting success.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting HomesPlus migration from: " + sourceDirectory.getAbsolutePath());

    // The check runs before any migration object is built. A missing path, or a path that names a
    // plain file, returns a failed result straight away with the absolute path in the error
    // message, and no manager is touched.
    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HomesPlus source directory does not exist: " + sourceDirectory.getAbsolutePath());
      // A fresh result is built here because no migration has run yet; the name given to the
      // constructor matches the source named in this method.
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HomesPlus");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      HomesPlusMigration migration = new HomesPlusMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      // A failed migrate() result is handed back unchanged before any apply method runs, so no
      // manager changes when migrate() reports failure.
      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        // This only logs a warning. The clearing happens inside each apply method, and only for a
        // category whose imported list is non-empty. For example, with merge false and an empty
        // spawn list, applySpawns is never called and the existing spawns stay.
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      // The homes step has no inner try. An exception from migrateHomes or applyHomes falls to the
      // outer catch and turns the whole call into a failed result, even though migrate()
      // succeeded.
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        // Spawn failures, and user failures below, are caught locally and only logged as warnings.
        // The following steps still run and the call still returns the successful migrate()
        // result.
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        // Users come last. applyUsers folds imported users into existing records whatever the
        // merge flag says; the flag there only changes a log line.
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      // On this path the caller gets the migrate() result as is; the counts logged by the apply
      // methods are not copied into it.
      return result;
    } catch (Exception e) {
      // Reached for exceptions from the constructor, migrate() or the homes step. The error
      // message is e.getMessage(), which Java leaves null for exceptions created without a
      // message.
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HomesPlus migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HomesPlus");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from HomeManager.
   *
   * @param sourceDirectory The HomeManager plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHomeManager(File sourceDirectory, boolean merge) {
    // Follows the same flow as the HomesPlus import with a warp step in front, giving warps,
    // homes, spawns, users. Warps and homes run without their own try blocks; spawns and users
    // have one each.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting HomeManager migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HomeManager source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HomeManager");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      HomeManagerMigration migration = new HomeManagerMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      // Warps are applied and saved before homes are read. If migrateHomes or applyHomes then
      // throws, the outer catch reports failure while the new warps stay in place.
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      // Covers the constructor, migrate(), and the warp and home steps. Data already saved by an
      // earlier step is left as it is; nothing here undoes it.
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HomeManager migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HomeManager");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from KuksoHyWarps.
   *
   * @param sourceDirectory The KuksoHyWarps plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromKuksoHyWarps(File sourceDirectory, boolean merge) {
    // Uses the four-step sequence of the HomeManager import in the same order. Only the migration
    // class and the source name in results and logs differ.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting KuksoHyWarps migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] KuksoHyWarps source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("KuksoHyWarps");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      KuksoHyWarpsMigration migration = new KuksoHyWarpsMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      // As in the other imports, a failed migrate() result stops the method before the warp step
      // runs.
      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] KuksoHyWarps migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("KuksoHyWarps");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from Hyssentials.
   *
   * @param sourceDirectory The Hyssentials plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHyssentials(File sourceDirectory, boolean merge) {
    // Uses the same four-step sequence again, with Hyssentials as the source name in results and
    // logs and a HyssentialMigration as the reader.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting Hyssentials migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Hyssentials source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("Hyssentials");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      HyssentialMigration migration = new HyssentialMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        // The warning appears whenever merge is false, even if every list later turns out to be
        // empty and nothing is cleared.
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Hyssentials migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("Hyssentials");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from EliteEssentials.
   *
   * @param sourceDirectory The EliteEssentials plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromEliteEssentials(File sourceDirectory, boolean merge) {
    // Adds a kit step between spawns and users, giving warps, homes, spawns, kits, users. Kits get
    // their own try block like spawns and users, so a kit failure only produces a warning.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting EliteEssentials migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] EliteEssentials source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("EliteEssentials");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      EliteEssentialsMigration migration = new EliteEssentialsMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply kits
      try {
        // Kit data comes from migrateKitsList and reaches applyKits only when the list holds at
        // least one kit. A null list counts the same as an empty one.
        List<Kit> kits = migration.migrateKitsList();
        if (kits != null && !kits.isEmpty()) {
          applyKits(kits, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Kit migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] EliteEssentials migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("EliteEssentials");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from EssentialsCore.
   *
   * @param sourceDirectory The EssentialsCore plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromEssentialsCore(File sourceDirectory, boolean merge) {
    // Runs the same five steps as the EliteEssentials import in the same order. Kits, spawns and
    // users have their own try blocks; warps and homes do not.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting EssentialsCore migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] EssentialsCore source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("EssentialsCore");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      EssentialsCoreMigration migration = new EssentialsCoreMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply kits
      try {
        // A failure while reading or applying kits is logged, and the user step below still runs.
        List<Kit> kits = migration.migrateKitsList();
        if (kits != null && !kits.isEmpty()) {
          applyKits(kits, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Kit migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] EssentialsCore migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("EssentialsCore");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from HyEssentialsX.
   *
   * @param sourceDirectory The HyEssentialsX plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHyEssentialsX(File sourceDirectory, boolean merge) {
    // Uses the four-step sequence without kits, like the HomeManager import, with HyEssentialsX as
    // the source name.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting HyEssentialsX migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HyEssentialsX source directory does not exist: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HyEssentialsX");
      result.setSuccess(false);
      result.setErrorMessage("Source directory does not exist: " + sourceDirectory.getAbsolutePath());
      return result;
    }

    try {
      HyEssentialsXMigration migration = new HyEssentialsXMigration();

      // Perform migration
      ModMigration.MigrationResult result = migration.migrate();

      if (!result.isSuccess()) {
        return result;
      }

      // Apply the imported data based on merge strategy
      if (!merge) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Replacing existing data (merge=false)");
      }

      // Apply warps
      List<Warp> warps = migration.migrateWarps();
      if (warps != null && !warps.isEmpty()) {
        applyWarps(warps, merge);
      }

      // Apply homes
      List<Home> homes = migration.migrateHomes();
      if (homes != null && !homes.isEmpty()) {
        applyHomes(homes, merge);
      }

      // Apply spawns
      try {
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Spawn migration failed or not supported: " + e.getMessage());
      }

      // Apply user data
      try {
        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }
      } catch (Exception e) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration failed or not supported: " + e.getMessage());
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HyEssentialsX migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HyEssentialsX");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from HytHomes.
   *
   * @param sourceDirectory The HytHomes plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHytHomes(File sourceDirectory, boolean merge) {
    // Starts the shorter pattern shared by the last four sources. There is no replace warning, and
    // all four steps sit inside the single outer try. A failure in any step, spawns and users
    // included, turns the result into a failure after earlier steps have already been saved.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting HytHomes migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HytHomes source directory not found: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HytHomes");
      result.setSuccess(false);
      // The error message here is a fixed text without the path; only the log line above carries
      // the absolute path.
      result.setErrorMessage("Source directory not found");
      return result;
    }

    try {
      HytHomesMigration migration = new HytHomesMigration();
      ModMigration.MigrationResult result = migration.migrate();

      // The four steps run only inside this branch. A failed migrate() result skips them and
      // reaches the return below unchanged, without the completion log.
      if (result.isSuccess()) {
        List<Warp> warps = migration.migrateWarps();
        if (warps != null && !warps.isEmpty()) {
          applyWarps(warps, merge);
        }

        List<Home> homes = migration.migrateHomes();
        if (homes != null && !homes.isEmpty()) {
          applyHomes(homes, merge);
        }

        // Here the spawn step has no try of its own. An exception from it goes to the outer catch,
        // and the warps and homes applied above stay saved.
        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }

        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }

        // This is logged only after all four steps finish without throwing. Empty or null lists
        // still count as finished.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] HytHomes migration completed successfully!");
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HytHomes migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HytHomes");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from KGWarps.
   *
   * @param sourceDirectory The KGWarps plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromKGWarps(File sourceDirectory, boolean merge) {
    // Uses the same shorter pattern as the HytHomes import, with the steps in one try block and an
    // error message that omits the path.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting KGWarps migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] KGWarps source directory not found: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("KGWarps");
      result.setSuccess(false);
      result.setErrorMessage("Source directory not found");
      return result;
    }

    try {
      KGWarpsMigration migration = new KGWarpsMigration();
      ModMigration.MigrationResult result = migration.migrate();

      if (result.isSuccess()) {
        List<Warp> warps = migration.migrateWarps();
        if (warps != null && !warps.isEmpty()) {
          applyWarps(warps, merge);
        }

        List<Home> homes = migration.migrateHomes();
        if (homes != null && !homes.isEmpty()) {
          applyHomes(homes, merge);
        }

        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }

        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }

        // Reaching this line means every step returned normally, whether or not any list had
        // entries.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] KGWarps migration completed successfully!");
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] KGWarps migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("KGWarps");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from HyCommands.
   *
   * @param sourceDirectory The HyCommands plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromHyCommands(File sourceDirectory, boolean merge) {
    // Uses the same shorter pattern again with HyCommands as the source name. Warps, homes, spawns
    // and users are applied in that order inside one try block.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting HyCommands migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HyCommands source directory not found: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HyCommands");
      result.setSuccess(false);
      result.setErrorMessage("Source directory not found");
      return result;
    }

    try {
      HyCommandsMigration migration = new HyCommandsMigration();
      ModMigration.MigrationResult result = migration.migrate();

      if (result.isSuccess()) {
        List<Warp> warps = migration.migrateWarps();
        if (warps != null && !warps.isEmpty()) {
          applyWarps(warps, merge);
        }

        List<Home> homes = migration.migrateHomes();
        if (homes != null && !homes.isEmpty()) {
          applyHomes(homes, merge);
        }

        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }

        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] HyCommands migration completed successfully!");
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] HyCommands migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("HyCommands");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Performs migration from TheEconomy.
   *
   * @param sourceDirectory The TheEconomy plugin directory.
   * @param merge Whether to merge with existing data or replace it.
   * @return The migration result
   */
  public static ModMigration.MigrationResult migrateFromTheEconomy(File sourceDirectory, boolean merge) {
    // Uses the same four steps as the other short-pattern imports. Balances only change through
    // the user records passed to applyUsers, which adds positive imported balances to existing
    // ones.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Starting TheEconomy migration from: " + sourceDirectory.getAbsolutePath());

    if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] TheEconomy source directory not found: " + sourceDirectory.getAbsolutePath());
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("TheEconomy");
      result.setSuccess(false);
      result.setErrorMessage("Source directory not found");
      return result;
    }

    try {
      TheEconomyMigration migration = new TheEconomyMigration();
      ModMigration.MigrationResult result = migration.migrate();

      if (result.isSuccess()) {
        List<Warp> warps = migration.migrateWarps();
        if (warps != null && !warps.isEmpty()) {
          applyWarps(warps, merge);
        }

        List<Home> homes = migration.migrateHomes();
        if (homes != null && !homes.isEmpty()) {
          applyHomes(homes, merge);
        }

        List<Spawn> spawns = migration.migrateSpawns();
        if (spawns != null && !spawns.isEmpty()) {
          applySpawns(spawns, merge);
        }

        List<User> users = migration.migrateUsers();
        if (users != null && !users.isEmpty()) {
          applyUsers(users, merge);
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] TheEconomy migration completed successfully!");
      }

      return result;
    } catch (Exception e) {
      LOGGER.at(Level.SEVERE).log("[EssentialsPlus] TheEconomy migration failed: " + e.getMessage(), e);
      ModMigration.MigrationResult result = new ModMigration.MigrationResult("TheEconomy");
      result.setSuccess(false);
      result.setErrorMessage(e.getMessage());
      return result;
    }
  }

  /**
   * Applies warps to the warps manager.
   *
   * @param warps The list of warps
   * @param merge Whether to merge or replace
   */
  private static void applyWarps(List<Warp> warps, boolean merge) {
    // In replace mode the collection returned by getWarps() is cleared before anything is added.
    // In that mode no warp is checked for existence before addWarp.
    WarpsManager warpsManager = EssentialsPlus.getWarpsManager();

    if (!merge) {
      // Clear existing warps
      warpsManager.getWarps().clear(); // Direct access to clear
      LOGGER.at(Level.INFO).log("[EssentialsPlus] Cleared existing warps");
    }

    int added = 0;
    int skipped = 0;

    for (Warp warp : warps) {
      // In merge mode an existing name wins: the imported warp is dropped and counted as skipped.
      // For example, an existing hub plus imported hub and mine gives 1 added and 1 skipped.
      if (merge && warpsManager.warpExists(warp.getName())) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping warp '" + warp.getName() + "' - already exists");
        skipped++;
      } else {
        warpsManager.addWarp(warp);
        added++;
      }
    }

    // Save after importing all data
    warpsManager.save(EssentialsPlus.getPlugin().getDataDirectory().toFile());

    // The save just above runs once, after the loop, even when every warp was skipped, and writes
    // to the plugin data directory. The two counts always add up to the size of the imported list.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Applied warps: " + added + " added, " + skipped + " skipped");
  }

  /**
   * Applies homes to the homes manager.
   *
   * @param homes The list of homes
   * @param merge Whether to merge or replace
   */
  private static void applyHomes(List<Home> homes, boolean merge) {
    // In replace mode all homes are cleared at once, including those of players who have no entry
    // in the imported list.
    HomesManager homesManager = EssentialsPlus.getHomesManager();

    if (!merge) {
      // Clear existing homes
      homesManager.getHomes().clear(); // Direct access to clear
      LOGGER.at(Level.INFO).log("[EssentialsPlus] Cleared existing homes");
    }

    int added = 0;
    int skipped = 0;

    for (Home home : homes) {
      // A home is identified by its owner UUID together with its name, so two players may each
      // keep a home called base. In merge mode only a repeat for the same player is skipped.
      if (merge && homesManager.homeExists(home.getUuid(), home.getName())) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping home '" + home.getName() + "' for player " + home.getUuid() + " - already exists");
        skipped++;
      } else {
        homesManager.addHome(home);
        added++;
      }
    }

    // Save after importing all data
    homesManager.save(EssentialsPlus.getPlugin().getDataDirectory().toFile());

    // The save above runs once after the loop and writes to the plugin data directory. Added plus
    // skipped equals the number of imported homes.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Applied homes: " + added + " added, " + skipped + " skipped");
  }

  /**
   * Applies kits to the kits manager.
   *
   * @param kits The list of kits
   * @param merge Whether to merge or replace
   */
  private static void applyKits(List<Kit> kits, boolean merge) {
    // Kits follow the same clear-then-add rule as warps. A kit is identified only by its name.
    KitsManager kitsManager = EssentialsPlus.getKitsManager();

    if (!merge) {
      // Clear existing kits
      kitsManager.getKits().clear(); // Direct access to clear
      LOGGER.at(Level.INFO).log("[EssentialsPlus] Cleared existing kits");
    }

    int added = 0;
    int skipped = 0;

    for (Kit kit : kits) {
      // In merge mode an existing kit name keeps the stored kit, and the imported one is counted
      // as skipped.
      if (merge && kitsManager.kitExists(kit.getName())) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping kit '" + kit.getName() + "' - already exists");
        skipped++;
      } else {
        kitsManager.addKit(kit);
        added++;
      }
    }

    // Added plus skipped always equals kits.size(), since each kit takes exactly one of the two
    // branches.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Applied kits: " + added + " added, " + skipped + " skipped");
  }

  /**
   * Applies spawns to the spawns manager.
   *
   * @param spawns The list of spawns
   * @param merge Whether to merge or replace
   */
  private static void applySpawns(List<Spawn> spawns, boolean merge) {
    // Each spawn is identified by its world value. The collection from getSpawns() is emptied only
    // in replace mode.
    SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();

    if (!merge) {
      // Clear existing spawns
      spawnsManager.getSpawns().clear(); // Direct access to clear
      LOGGER.at(Level.INFO).log("[EssentialsPlus] Cleared existing spawns");
    }

    int added = 0;
    int skipped = 0;

    for (Spawn spawn : spawns) {
      // In merge mode a world that already has a spawn keeps it; otherwise setSpawn stores the
      // imported one. For example, with merge true, an existing spawn for world A, and imported
      // spawns for A and B, only B is set, giving 1 added and 1 skipped.
      if (merge && spawnsManager.spawnExists(spawn.getWorld())) {
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping spawn for world " + spawn.getWorld() + " - already exists");
        skipped++;
      } else {
        spawnsManager.setSpawn(spawn);
        added++;
      }
    }

    // Save after importing all data
    spawnsManager.save(EssentialsPlus.getPlugin().getDataDirectory().toFile());

    // The save above runs once, after all spawns are handled, and writes to the plugin data
    // directory.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Applied spawns: " + added + " added, " + skipped + " skipped");
  }

  /**
   * Applies users to the user manager.
   *
   * @param users The list of users
   * @param merge Whether to merge or replace
   */
  private static void applyUsers(List<User> users, boolean merge) {
    // Users are never cleared. Each imported user either becomes a new record or is folded into
    // the existing one.
    UserManager userManager = EssentialsPlus.getUserManager();

    if (!merge) {
      // Existing users are always merged, never replaced
      LOGGER.at(Level.WARNING).log("[EssentialsPlus] User migration: merge mode recommended, but proceeding with update mode");
    }

    int added = 0;
    int updated = 0;

    for (User user : users) {
      // hasJoinedBefore decides between the two paths. If it reports true but getUserIfExists
      // still returns null, that user is skipped without a log line and counted in neither total.
      if (userManager.hasJoinedBefore(user.getUuid())) {
        User existingUser = userManager.getUserIfExists(user.getUuid());
        if (existingUser == null) {
          continue;
        }

        // The join timestamps keep the wider span: the earliest first join and the latest last
        // join. For example, existing first 500 and last 900 with imported first 300 and last 800
        // gives first 300 and last 900.
        if (user.getFirstJoinTimestamp() < existingUser.getFirstJoinTimestamp()) {
          existingUser.setFirstJoinTimestamp(user.getFirstJoinTimestamp());
        }
        if (user.getLastJoinTimestamp() > existingUser.getLastJoinTimestamp()) {
          existingUser.setLastJoinTimestamp(user.getLastJoinTimestamp());
        }
        // The imported username replaces the stored one whenever the two differ, so the imported
        // name always ends up stored.
        if (!existingUser.getUsername().equals(user.getUsername())) {
          existingUser.setUsername(user.getUsername());
        }
        // A null or blank imported nickname leaves the stored nickname in place; any other value
        // replaces it.
        if (user.getNickname() != null && !user.getNickname().isBlank()) {
          existingUser.setNickname(user.getNickname());
        }
        // Only positive imported playtime is added. addExact turns an overflow into Long.MAX_VALUE
        // instead of letting the total wrap to a negative number. For example, 3600000 plus
        // 1800000 stores 5400000.
        if (user.getPlaytime() > 0) {
          long mergedPlaytime;
          try {
            mergedPlaytime = Math.addExact(existingUser.getPlaytime(), user.getPlaytime());
          } catch (ArithmeticException ignored) {
            mergedPlaytime = Long.MAX_VALUE;
          }
          existingUser.setPlaytime(mergedPlaytime);
        }
        // A positive imported balance is added to the stored one, so 100 plus 25 gives 125. A zero
        // or negative imported balance changes nothing.
        if (user.getBalance() > 0) {
          existingUser.setBalance(existingUser.getBalance() + user.getBalance());
        }
        // Ignored players are combined by UUID. Null entries and entries without a UUID are
        // dropped, and a UUID that is already ignored is not added twice.
        for (IgnoredPlayer ignoredPlayer : user.getIgnoredPlayers()) {
          if (ignoredPlayer == null || ignoredPlayer.getUuid() == null) {
            continue;
          }
          if (!existingUser.isIgnoring(ignoredPlayer.getUuid())) {
            existingUser.addIgnoredPlayer(ignoredPlayer);
          }
        }

        // Keep the most recent use of each IP address
        Map<String, Long> mergedIpHistory = new HashMap<>();
        // The stored history fills the map first, and null or blank addresses are dropped. If the
        // stored list holds the same address twice, the later entry's time replaces the earlier
        // one, because put overwrites.
        for (IPHistory ipEntry : existingUser.getIpHistory()) {
          if (ipEntry == null || ipEntry.getIp() == null || ipEntry.getIp().isBlank()) {
            continue;
          }
          mergedIpHistory.put(ipEntry.getIp(), ipEntry.getLastUsed());
        }
        for (IPHistory ipEntry : user.getIpHistory()) {
          if (ipEntry == null || ipEntry.getIp() == null || ipEntry.getIp().isBlank()) {
            continue;
          }
          // With Long.MIN_VALUE as the default, an address missing from the stored history is
          // added with its imported time. An address already present is replaced only by a
          // strictly later time. For example, stored A at 1000 with imported A at 2000 and B at
          // 500 gives A 2000 and B 500.
          long current = mergedIpHistory.getOrDefault(ipEntry.getIp(), Long.MIN_VALUE);
          if (ipEntry.getLastUsed() > current) {
            mergedIpHistory.put(ipEntry.getIp(), ipEntry.getLastUsed());
          }
        }

        // The stored list is emptied and rebuilt from the map. Each address then appears once, in
        // HashMap iteration order rather than the original list order.
        existingUser.getIpHistory().clear();
        for (Map.Entry<String, Long> entry : mergedIpHistory.entrySet()) {
          existingUser.getIpHistory().add(new IPHistory(entry.getKey(), entry.getValue()));
        }

        // Each updated user is saved inside the loop. If a later user throws, the users before it
        // stay saved, and the exception reaches the caller's try block.
        userManager.saveUser(existingUser);
        updated++;
      } else {
        // A user with no earlier join is saved exactly as imported, with no field-by-field check.
        userManager.saveUser(user);
        added++;
      }
    }

    // Added plus updated can be less than the number of imported users, because users skipped by
    // the null check above are counted in neither total.
    LOGGER.at(Level.INFO).log("[EssentialsPlus] Applied users: " + added + " added, " + updated + " updated");
  }

  /**
   * Gets the source directory for a specific mod.
   *
   * @param pluginDir The main plugin directory.
   * @param modName The mod name.
   * @return The source directory
   */
  public static File getModSourceDirectory(File pluginDir, String modName) {
    // Builds the child path and does not check that it exists. For example, a pluginDir of plugins
    // and a modName of HomesPlus gives plugins/HomesPlus.
    return new File(pluginDir, modName);
  }
}
