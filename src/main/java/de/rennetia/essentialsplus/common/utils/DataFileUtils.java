package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

/**
 * Shared helpers for handling corrupted / unreadable data files across the plugin.
 */
public final class DataFileUtils {

    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private DataFileUtils() {}

    /**
     * Renames the given file to {@code <original-name>.backup.<timestamp>} in the same directory.
     *
     * @param dataFile the corrupted file
     * @return the backup file name, or {@code null} if the file is missing or the rename failed
     */
    public static String backupCorruptedFile(File dataFile) {
        if (!dataFile.exists()) return null;
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        String backupName = dataFile.getName() + ".backup." + timestamp;
        File backupFile = new File(dataFile.getParentFile(), backupName);
        if (dataFile.renameTo(backupFile)) {
            return backupName;
        }
        return null;
    }

    /**
     * Logs a large, clearly-bordered warning block about a data file error.
     *
     * @param logger   the plugin logger
     * @param fileName the data file name (e.g. {@code "warps.json"})
     * @param backupName the backup file name on success, or {@code null} if rename failed
     * @param reason   short description of what went wrong
     */
    public static void logFileErrorBlock(HytaleLogger logger, String fileName, String backupName, String reason) {
        logger.at(Level.WARNING).log("[EssentialsPlus] ================================================================");
        logger.at(Level.WARNING).log("[EssentialsPlus]  DATA FILE ERROR \u2014 RUNNING WITH DEFAULT SETTINGS");
        logger.at(Level.WARNING).log("[EssentialsPlus]  File   : " + fileName);
        logger.at(Level.WARNING).log("[EssentialsPlus]  Reason : " + reason);
        if (backupName != null) {
            logger.at(Level.WARNING).log("[EssentialsPlus]  Backup : " + backupName);
            logger.at(Level.WARNING).log("[EssentialsPlus]  Action : Fix the backup file and rename it back to " + fileName + ",");
            logger.at(Level.WARNING).log("[EssentialsPlus]           or delete it to generate a fresh default file.");
        } else {
            logger.at(Level.WARNING).log("[EssentialsPlus]  Backup : FAILED \u2014 please manually back up " + fileName + "!");
            logger.at(Level.WARNING).log("[EssentialsPlus]  Action : Fix or delete " + fileName + ", then restart the server.");
        }
        logger.at(Level.WARNING).log("[EssentialsPlus] ----------------------------------------------------------------");
        logger.at(Level.WARNING).log("[EssentialsPlus]  HELP: What is a JSON syntax error?");
        logger.at(Level.WARNING).log("[EssentialsPlus]  JSON is the file format used for EssentialsPlus config files.");
        logger.at(Level.WARNING).log("[EssentialsPlus]  A syntax error means the file contains invalid formatting,");
        logger.at(Level.WARNING).log("[EssentialsPlus]  e.g. a missing comma, an extra bracket, or an unclosed quote.");
        logger.at(Level.WARNING).log("[EssentialsPlus]  To find and fix the error, paste the file contents into a");
        logger.at(Level.WARNING).log("[EssentialsPlus]  free online JSON validator: https://jsonlint.com");
        logger.at(Level.WARNING).log("[EssentialsPlus]  It will highlight the exact line with the problem.");
        logger.at(Level.WARNING).log("[EssentialsPlus] ================================================================");
    }
}
