/*
 * Runs the migrate command. It checks the mod name, zips the current EssentialsPlus data folder as
 * a backup, hands the source folder and merge flag to MigrationManager, and reports the counts or
 * the error to the sender. All of this finishes inside executeAsync before it returns an already
 * completed future. Supported names appear in four places that must agree: ArgTypeMigrationMod,
 * the validation check, getModDirName and performMigration, all compared ignoring case. A failed
 * backup is reported but does not stop the migration.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.essentialsplus.commands.migration.MigrationManager;
import de.rennetia.essentialsplus.features.essentialsplus.commands.migration.ModMigration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

public class MigrateCommand extends AbstractAsyncCommand {

    /**
     * Both arguments are required; the mod name is free text, checked in executeAsync.
     */
    private final RequiredArg<String> modNameArg;
    private final RequiredArg<Boolean> mergeArg;

    public MigrateCommand() {
        super("migrate", "Migrate data from other mods to EssentialsPlus");
        this.modNameArg = this.withRequiredArg(
                "mod",
                "The mod to migrate from (Hyssentials, EliteEssentials, EssentialsCore, HomesPlus, HomeManager, KuksoHyWarps, HyEssentialsX, HytHomes, KGWarps, HyCommands, TheEconomy)",
                ArgTypeMigrationMod.INSTANCE
        );
        this.mergeArg = this.withRequiredArg(
                "merge",
                "Whether to merge with existing data (default: true)",
                ArgTypes.BOOLEAN
        );
        // Only senders holding this permission node can run the command.
        requirePermission("essentialsplus.migrate");
    }

    @Nonnull
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        String modName = this.modNameArg.get(context);
        Boolean mergeValue = this.mergeArg.get(context);
        // A null value counts as merge enabled.
        boolean merge = mergeValue != null ? mergeValue : true;

        // Validate mod name
        if (!modName.equalsIgnoreCase("Hyssentials") && !modName.equalsIgnoreCase("EliteEssentials") && !modName.equalsIgnoreCase("EssentialsCore") && !modName.equalsIgnoreCase("HomesPlus")
                && !modName.equalsIgnoreCase("HomeManager") && !modName.equalsIgnoreCase("KuksoHyWarps") && !modName.equalsIgnoreCase("HyEssentialsX") && !modName.equalsIgnoreCase("HytHomes")
                && !modName.equalsIgnoreCase("KGWarps") && !modName.equalsIgnoreCase("HyCommands") && !modName.equalsIgnoreCase("TheEconomy")) {
            // A name outside the list, compared ignoring case, stops here before any backup is
            // taken, so getModDirName never receives an unknown name.
            MessageUtils.sendRawWithOldTag(sender, "<red>Invalid mod name. Supported mods: Hyssentials, EliteEssentials, EssentialsCore, HomesPlus, HomeManager, KuksoHyWarps, HyEssentialsX, HytHomes, KGWarps, HyCommands, TheEconomy");
            return CompletableFuture.completedFuture(null);
        }

        // Get the mods directory (parent of EssentialsPlus directory)
        File pluginDir = EssentialsPlus.getPlugin().getDataDirectory().toFile().getParentFile();
        // Resolved the same way as in ModMigration's constructor, relative to the parent of the
        // data folder.
        File sourceDir = new File(pluginDir, getModDirName(modName));
        File essentialsPlusDir = EssentialsPlus.getPlugin().getDataDirectory().toFile();

        MessageUtils.sendRawWithOldTag(sender, "<yellow>Starting migration from <white>" + modName + "</white>...");
        MessageUtils.sendRawWithOldTag(sender, "<gray>Source: " + sourceDir.getAbsolutePath());
        // With merge off, the message warns that existing data will be replaced.
        MessageUtils.sendRawWithOldTag(sender, "<gray>Merge mode: " + (merge ? "enabled" : "disabled (WILL REPLACE ALL DATA)"));

        // Create backup before migration
        MessageUtils.sendRawWithOldTag(sender, "<yellow>Creating backup of EssentialsPlus data...");
        // The backup is taken before any migration step, so its contents predate the import.
        File backupFile = createBackup(essentialsPlusDir);

        if (backupFile != null) {
            MessageUtils.sendRawWithOldTag(sender, "<green>Backup created: <white>" + backupFile.getName());
        } else {
            MessageUtils.sendRawWithOldTag(sender, "<red>Warning: Failed to create backup, but continuing with migration...");
        }

        // Perform migration
        ModMigration.MigrationResult result = performMigration(modName, sourceDir, merge);

        // Both the success and the failure branch point to the backup path when one was written.
        if (result.isSuccess()) {
            MessageUtils.sendRawWithOldTag(sender, "<green>Migration completed successfully!");
            MessageUtils.sendRawWithOldTag(sender, "<gray>" + result.getSummary());
            if (backupFile != null) {
                MessageUtils.sendRawWithOldTag(sender, "<yellow>Backup saved to: <white>" + backupFile.getAbsolutePath());
            }
            MessageUtils.sendRawWithOldTag(sender, "<yellow>Please restart the server for changes to take full effect.");
        } else {
            MessageUtils.sendRawWithOldTag(sender, "<red>Migration failed: " + result.getErrorMessage());
            if (backupFile != null) {
                MessageUtils.sendRawWithOldTag(sender, "<yellow>You can restore from backup: <white>" + backupFile.getAbsolutePath());
            }
        }

        // The future is completed only after migration and reporting have finished.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Writes the whole data folder into a timestamped zip in an EssentialsPlus-Backups folder
     * beside it, not inside it, so the zip never becomes part of its own input. Any exception
     * prints a stack trace and returns null, which the caller reports as a failed backup.
     */
    private File createBackup(File essentialsPlusDir) {
        try {
            // The pattern has no colons or spaces, so it is usable in a file name.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            File backupDir = new File(essentialsPlusDir.getParentFile(), "EssentialsPlus-Backups");

            if (!backupDir.exists()) {
                // If the folder cannot be created, opening the output stream below throws and the
                // method returns null.
                backupDir.mkdirs();
            }

            File backupFile = new File(backupDir, "EssentialsPlus-Backup_" + timestamp + ".zip");

            // try-with-resources closes the zip stream, which writes the archive's central
            // directory; without closing, the archive would not be readable.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
                // Entries are prefixed with the data folder's own name, so extracting the zip
                // recreates that folder.
                zipDirectory(essentialsPlusDir, essentialsPlusDir.getName(), zos);
            }

            return backupFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recursively adds every regular file below dir. baseName carries the path inside the zip with
     * "/" as separator. Directories get no entry of their own, so empty folders are not kept.
     */
    private void zipDirectory(File dir, String baseName, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null if dir is not a directory or cannot be read; that subtree is then
        // skipped.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                zipDirectory(file, baseName + "/" + file.getName(), zos);
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(baseName + "/" + file.getName());
                    zos.putNextEntry(zipEntry);

                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of file; each chunk of up to 1024 bytes is written as
                    // it is read.
                    while ((length = fis.read(buffer)) >= 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Maps the lower-cased mod name to its data folder name under the plugin folder's parent, e.g.
     * "KGWarps" gives "KG_WarpSystem".
     */
    private String getModDirName(String modName) {
        switch (modName.toLowerCase()) {
            case "hyssentials":
                return "com.modauthor_Hyssentials";
            case "eliteessentials":
                return "EliteEssentials";
            case "essentialscore":
                return "com.modauthor_Essentials";
            case "homesplus":
                return "HomesPlus_HomesPlus";
            case "homemanager":
                return "homemanager-data";
            case "kuksohywarps":
                return "KuksoHyWarps";
            case "hyessentialsx":
                return "HyEssentialsX";
            case "hythomes":
                return "games.player.home_HytHome";
            case "kgwarps":
                return "KG_WarpSystem";
            case "hycommands":
                return "HyCommands";
            case "theeconomy":
                // Climbs out of the plugin folder's parent; matches TheEconomyMigration.MOD_DIR.
                return "../universe/EconomySystem";
            default:
                // Not reached from executeAsync, which rejects unknown names first.
                return null;
        }
    }

    /**
     * Dispatches to the MigrationManager entry point for each mod, passing the resolved source
     * folder and the merge flag.
     */
    private ModMigration.MigrationResult performMigration(String modName, File sourceDir, boolean merge) {
        switch (modName.toLowerCase()) {
            case "hyssentials":
                return MigrationManager.migrateFromHyssentials(sourceDir, merge);
            case "eliteessentials":
                return MigrationManager.migrateFromEliteEssentials(sourceDir, merge);
            case "essentialscore":
                return MigrationManager.migrateFromEssentialsCore(sourceDir, merge);
            case "homesplus":
                return MigrationManager.migrateFromHomesPlus(sourceDir, merge);
            case "homemanager":
                return MigrationManager.migrateFromHomeManager(sourceDir, merge);
            case "kuksohywarps":
                return MigrationManager.migrateFromKuksoHyWarps(sourceDir, merge);
            case "hyessentialsx":
                return MigrationManager.migrateFromHyEssentialsX(sourceDir, merge);
            case "hythomes":
                return MigrationManager.migrateFromHytHomes(sourceDir, merge);
            case "kgwarps":
                return MigrationManager.migrateFromKGWarps(sourceDir, merge);
            case "hycommands":
                return MigrationManager.migrateFromHyCommands(sourceDir, merge);
            case "theeconomy":
                return MigrationManager.migrateFromTheEconomy(sourceDir, merge);
            default:
                // The fallback builds a failed result directly, so the caller always gets a result
                // to report.
                ModMigration.MigrationResult result = new ModMigration.MigrationResult(modName);
                result.setSuccess(false);
                result.setErrorMessage("Unsupported mod: " + modName);
                return result;
        }
    }
}
