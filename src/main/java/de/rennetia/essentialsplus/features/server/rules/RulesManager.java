package de.rennetia.essentialsplus.features.server.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.common.utils.DataFileUtils;
import de.rennetia.essentialsplus.core.ConfigManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Manages the server rules loaded from rules.json.
 * Each rule is one line; colour tags and placeholders are allowed.
 */
public class RulesManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String FILE_NAME = "rules.json";

    private String version;
    private List<String> rules;

    public RulesManager() {
        this.version = ConfigManager.CURRENT_VERSION.toString();
        this.rules = new ArrayList<>();
    }

    /**
     * Load the rules from rules.json or write the default rules if the file does not exist.
     * <p>
     * Recovery behavior:
     * - If rules.json contains invalid JSON or cannot be read → backup the file, use the default rules
     */
    public static RulesManager load(File pluginDir) {
        File rulesFile = new File(pluginDir, FILE_NAME);

        if (!rulesFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] rules.json not found, creating default file...");
            RulesManager defaultRules = createDefault();
            defaultRules.save(pluginDir);
            return defaultRules;
        }

        try (FileReader reader = new FileReader(rulesFile)) {
            RulesManager loaded = GSON.fromJson(reader, RulesManager.class);

            if (loaded == null || loaded.version == null) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load rules.json: Invalid file structure (null or missing version)");
                return createDefault();
            }

            if (loaded.rules == null) {
                loaded.rules = new ArrayList<>();
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded rules.json (" + loaded.rules.size() + " rules)");
            return loaded;

        } catch (IOException e) {
            String backupName = DataFileUtils.backupCorruptedFile(rulesFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read rules.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Failed to read rules.json (I/O error).");
            return createDefault();
        } catch (JsonSyntaxException e) {
            String backupName = DataFileUtils.backupCorruptedFile(rulesFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse rules.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "rules.json contains invalid JSON syntax.");
            return createDefault();
        } catch (Exception e) {
            String backupName = DataFileUtils.backupCorruptedFile(rulesFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading rules.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Unexpected error while loading rules.json.");
            return createDefault();
        }
    }

    private static RulesManager createDefault() {
        RulesManager manager = new RulesManager();
        manager.rules.add("Be respectful to all players.");
        manager.rules.add("No griefing or stealing.");
        manager.rules.add("No cheating, hacking or exploiting bugs.");
        manager.rules.add("No spamming or advertising in the chat.");
        manager.rules.add("Follow the instructions of the staff team.");
        return manager;
    }

    private void save(File pluginDir) {
        File rulesFile = new File(pluginDir, FILE_NAME);

        try {
            pluginDir.mkdirs();

            try (FileWriter writer = new FileWriter(rulesFile)) {
                GSON.toJson(this, writer);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved rules.json (" + rules.size() + " rules)");
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save rules.json: " + e.getMessage());
        }
    }

    @Nonnull
    public List<String> getRules() {
        return rules;
    }
}
