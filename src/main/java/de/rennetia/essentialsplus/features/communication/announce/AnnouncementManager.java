/*
 * Keeps the announcement settings (a version label, a global on/off flag, an interval string, an
 * order flag and the list of Announcement entries) and moves them between memory and
 * announcements.json in a given directory using Gson. load is the entry point. If the file is
 * absent, it builds a built-in example set and writes it. If the file exists, it deserialises it.
 * If the file is unreadable or malformed, it returns the example set in memory without writing it.
 * Because the instance fields are the JSON keys, save writes back exactly the shape load reads.
 * Callers then query the full list, the enabled subset or the names.
 */
package de.rennetia.essentialsplus.features.communication.announce;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.common.utils.DataFileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Manages loading and saving of announcements.
 *
 * <p>Loads {@code announcements.json} from the plugin data directory.
 */
public class AnnouncementManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * These initialisers double as defaults: Gson builds the object through the implicit no-arg
     * constructor, so any key missing from the JSON keeps the value set here.
     */
    private String version = "1.0";
    private boolean enabled = true;
    private String interval = "15m";
    private boolean randomOrder = false;
    /**
     * Each instance gets its own mutable list, which getAnnouncements hands out directly and save
     * writes back.
     */
    private List<Announcement> announcements = new ArrayList<>();

    /**
     * Loads announcements from a directory.
     *
     * <p>If the file does not exist, a default file with examples is created.
     *
     * @param pluginDir the plugin directory
     * @return the loaded announcement manager
     */
    @Nonnull
    public static AnnouncementManager load(@Nonnull File pluginDir) {
        // The file name must match the one in save, or a saved file would never be found again.
        File announcementsFile = new File(pluginDir, "announcements.json");

        // Create default file if it doesn't exist
        if (!announcementsFile.exists()) {
            LOGGER.at(Level.INFO)
                .log("[EssentialsPlus] announcements.json not found, creating default file...");
            AnnouncementManager defaultManager = createDefault();
            // Save only logs its own I/O failures, so the defaults are returned and used even when
            // writing the file failed.
            defaultManager.save(pluginDir);
            return defaultManager;
        }

        // Load existing file
        try (FileReader reader = new FileReader(announcementsFile)) {
            // If the file is empty, Gson returns null instead of throwing. Keys missing from the
            // JSON keep the field initialisers, so version is null only when the file sets it to
            // null explicitly.
            AnnouncementManager manager = GSON.fromJson(reader, AnnouncementManager.class);
            if (manager != null && manager.version != null) {
                LOGGER.at(Level.INFO)
                    .log("[EssentialsPlus] Loaded announcements.json (version: " + manager.version + ")");
                return manager;
            } else {
                LOGGER.at(Level.SEVERE)
                    .log("[EssentialsPlus] Failed to load announcements.json: Invalid file structure");
                // This fallback is returned without calling save, so the file on disk is left as
                // it was.
                return createDefault();
            }
        } catch (IOException e) {
            // Each failure branch calls backupCorruptedFile before logging, and passes its
            // returned name into logFileErrorBlock so the log block can mention it.
            String backupName = DataFileUtils.backupCorruptedFile(announcementsFile);
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Failed to read announcements.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(
                LOGGER,
                "announcements.json",
                backupName,
                "Failed to read announcements.json (I/O error).");
            // None of the failure branches save, so the next start reads the same path again.
            return createDefault();
        } catch (JsonSyntaxException e) {
            String backupName = DataFileUtils.backupCorruptedFile(announcementsFile);
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Failed to parse announcements.json: Invalid JSON syntax - "
                    + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(
                LOGGER,
                "announcements.json",
                backupName,
                "announcements.json contains invalid JSON syntax.");
            return createDefault();
        } catch (Exception e) {
            String backupName = DataFileUtils.backupCorruptedFile(announcementsFile);
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Unexpected error loading announcements.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(
                LOGGER,
                "announcements.json",
                backupName,
                "Unexpected error while loading announcements.json.");
            return createDefault();
        }
    }

    /**
     * Creates a default announcement manager.
     *
     * @return the default manager
     */
    @Nonnull
    private static AnnouncementManager createDefault() {
        // A fresh instance starts with version 1.0, the system enabled, a 15m interval, ordered
        // delivery and an empty list, before the examples are appended.
        AnnouncementManager manager = new AnnouncementManager();

        // Example 1: Simple congratulations announcement
        Announcement congrats = new Announcement();
        congrats.setName("congratulations");
        // Of the six examples, only this first entry is enabled. The other five are written as
        // disabled templates for the server owner to switch on.
        congrats.setEnabled(true);
        congrats.setPermission(null);
        List<String> congratsChatMessages = new ArrayList<>();
        congratsChatMessages.add(
            "<bold><blue>[<aqua><italic>Info</italic></aqua>]</blue></bold> "
                + "<gray>Congratulations on installing <bold><gradient:#e89d1f:#e4e95d:#e89d1f>EssentialsPlus</gradient></bold>!</gray>"
        );
        congratsChatMessages.add(
            "           <gray>This message is editable via <aqua>announcements.json</aqua></gray>"
        );
        congrats.setChatMessage(congratsChatMessages);
        manager.announcements.add(congrats);

        // Example 2: Title with sound
        Announcement eventTitle = new Announcement();
        eventTitle.setName("event_reminder");
        // Disabled, so getEnabledAnnouncements skips it even though its title and sound are fully
        // configured.
        eventTitle.setEnabled(false);
        eventTitle.setPermission(null);
        Announcement.TitleConfig titleConfig = new Announcement.TitleConfig();
        titleConfig.setPrimary("Server Event");
        titleConfig.setSecondary("Join us in 10 minutes!");
        titleConfig.setMajor(true);
        titleConfig.setIcon(null);
        titleConfig.setDuration("5s");
        eventTitle.setTitleMessage(titleConfig);
        Announcement.SoundConfig soundConfig = new Announcement.SoundConfig();
        // The sound index is stored as a plain number and passed through unchanged. How it maps to
        // a sound is decided wherever it is played.
        soundConfig.setSoundEventIndex(24);
        soundConfig.setVolume(1.0f);
        soundConfig.setPitch(1.0f);
        eventTitle.setSound(soundConfig);
        manager.announcements.add(eventTitle);

        // Example 3: Permission-based announcement with notification
        Announcement vipAnnouncement = new Announcement();
        vipAnnouncement.setName("vip_announcement");
        vipAnnouncement.setEnabled(false);
        // This is the only example with a permission string. Every other example sets permission
        // to null.
        vipAnnouncement.setPermission("essentialsplus.announcement.see.vip");
        List<String> vipChatMessages = new ArrayList<>();
        vipChatMessages.add("<gradient:#ffd700:#ffed4e>VIP Benefits</gradient>");
        vipChatMessages.add("<gray>Thank you for supporting our server!</gray>");
        vipAnnouncement.setChatMessage(vipChatMessages);
        Announcement.NotifyConfig notifyConfig = new Announcement.NotifyConfig();
        notifyConfig.setMessage("Thank you for supporting our server!");
        notifyConfig.setTitle("VIP Benefits");
        notifyConfig.setStyle("Important");
        // Each example builds its own message list and config objects, so no two announcements
        // share a mutable object.
        vipAnnouncement.setNotifyMessage(notifyConfig);
        manager.announcements.add(vipAnnouncement);

        // Example 4: Daily bonus with commands
        Announcement dailyBonus = new Announcement();
        dailyBonus.setName("daily_bonus");
        dailyBonus.setEnabled(false);
        dailyBonus.setPermission(null);
        List<String> dailyBonusChatMessages = new ArrayList<>();
        dailyBonusChatMessages.add("<gradient:#4ade80:#22c55e>Daily Bonus received!</gradient>");
        dailyBonusChatMessages.add("<gray>You received <green><bold>10 coins</bold></green> as a login bonus!</gray>");
        dailyBonus.setChatMessage(dailyBonusChatMessages);
        Announcement.TitleConfig dailyBonusTitle = new Announcement.TitleConfig();
        dailyBonusTitle.setPrimary("Daily Bonus");
        dailyBonusTitle.setSecondary("+10 Coins");
        dailyBonusTitle.setMajor(false);
        dailyBonusTitle.setDuration("3s");
        dailyBonus.setTitleMessage(dailyBonusTitle);
        List<String> dailyBonusCommands = new ArrayList<>();
        // The command text, including {player}, is stored verbatim. Nothing in this class
        // substitutes the placeholder.
        dailyBonusCommands.add("/eco add {player} 10");
        dailyBonus.setRunCommandAsServer(dailyBonusCommands);
        Announcement.SoundConfig dailyBonusSound = new Announcement.SoundConfig();
        dailyBonusSound.setSoundEventIndex(15);
        dailyBonusSound.setVolume(0.8f);
        dailyBonusSound.setPitch(1.2f);
        dailyBonus.setSound(dailyBonusSound);
        manager.announcements.add(dailyBonus);

        // Example 5: Server tip announcement
        Announcement serverTip = new Announcement();
        serverTip.setName("server_tip");
        serverTip.setEnabled(false);
        serverTip.setPermission(null);
        List<String> serverTipChatMessages = new ArrayList<>();
        serverTipChatMessages.add(
            "<blue>Server Tip:</blue> <gray>Use <aqua>/home set <name></aqua> to create a home point!</gray>"
        );
        serverTip.setChatMessage(serverTipChatMessages);
        Announcement.NotifyConfig tipNotifyConfig = new Announcement.NotifyConfig();
        tipNotifyConfig.setMessage("Use /home set <name> to create a home point!");
        tipNotifyConfig.setTitle("Pro Tip");
        tipNotifyConfig.setStyle("Normal");
        serverTip.setNotifyMessage(tipNotifyConfig);
        manager.announcements.add(serverTip);

        // Example 6: Welcome back announcement with title and sound
        Announcement welcomeBack = new Announcement();
        welcomeBack.setName("welcome_back");
        welcomeBack.setEnabled(false);
        welcomeBack.setPermission(null);
        // Multi-line chat message
        List<String> welcomeBackChatMessages = new ArrayList<>();
        welcomeBackChatMessages.add("<gradient:#a855f7:#ec4899>=================================</gradient>");
        welcomeBackChatMessages.add("       <bold><gradient:#fbbf24:#f59e0b>Welcome back to the server!</gradient></bold>");
        welcomeBackChatMessages.add("       <gray>Your daily reward has been applied.</gray>");
        welcomeBackChatMessages.add("<gradient:#a855f7:#ec4899>=================================</gradient>");
        welcomeBack.setChatMessage(welcomeBackChatMessages);
        // Title announcement
        Announcement.TitleConfig welcomeTitleConfig = new Announcement.TitleConfig();
        welcomeTitleConfig.setPrimary("Welcome Back!");
        welcomeTitleConfig.setSecondary("We missed you");
        welcomeTitleConfig.setMajor(false);
        welcomeTitleConfig.setDuration("4s");
        welcomeBack.setTitleMessage(welcomeTitleConfig);
        // Run commands as server
        List<String> welcomeBackCommands = new ArrayList<>();
        welcomeBackCommands.add("/eco add {player} 25");
        welcomeBackCommands.add("/msg {player} Type /help for available commands!");
        // Multiple commands are kept in list order.
        welcomeBack.setRunCommandAsServer(welcomeBackCommands);
        // Sound effect
        Announcement.SoundConfig welcomeBackSound = new Announcement.SoundConfig();
        welcomeBackSound.setSoundEventIndex(20);
        welcomeBackSound.setVolume(0.7f);
        welcomeBackSound.setPitch(1.0f);
        welcomeBack.setSound(welcomeBackSound);
        manager.announcements.add(welcomeBack);

        // Returned without saving; only the missing-file path in load persists this set.
        return manager;
    }

    /**
     * Saves the announcement manager to a directory.
     *
     * @param pluginDir the directory where the file is saved
     */
    public void save(@Nonnull File pluginDir) {
        File announcementsFile = new File(pluginDir, "announcements.json");
        try {
            // The boolean result is ignored. If the directory already exists this returns false
            // harmlessly, and a real failure surfaces as an IOException when the writer opens.
            pluginDir.mkdirs();
            // FileWriter truncates an existing file, so a failure mid-write can leave the file
            // partially written.
            try (FileWriter writer = new FileWriter(announcementsFile)) {
                // Writes every non-static, non-transient instance field under its field name, so
                // adding a field here also adds a key to announcements.json.
                GSON.toJson(this, writer);
                LOGGER.at(Level.INFO)
                    .log("[EssentialsPlus] Saved announcements.json");
            }
        } catch (IOException e) {
            // The exception is only logged, without its stack trace, and not rethrown, so callers
            // cannot tell whether the save succeeded.
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Failed to save announcements.json: " + e.getMessage());
        }
    }

    /**
     * Gets the file structure version.
     *
     * @return the version string
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the file structure version.
     *
     * @param version the version string
     */
    public void setVersion(String version) {
        // The value is stored as given. Load only rejects a null version; any other string is
        // accepted.
        this.version = version;
    }

    /**
     * Gets whether the announcement system is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether the announcement system is enabled.
     *
     * @param enabled true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Gets the interval between announcements.
     *
     * @return interval (for example, 15m, 1h)
     */
    public String getInterval() {
        // The interval is kept as raw text such as 15m. Nothing in this class parses or validates
        // it.
        return interval;
    }

    /**
     * Sets the interval between announcements.
     *
     * @param interval interval (for example, 15m, 1h)
     */
    public void setInterval(String interval) {
        this.interval = interval;
    }

    /**
     * Gets whether announcements are sent in random order.
     *
     * @return true if random, false if top to bottom
     */
    public boolean isRandomOrder() {
        // False means entries are delivered top to bottom in list order.
        return randomOrder;
    }

    /**
     * Sets whether announcements are sent in random order.
     *
     * @param randomOrder true for random order, false for top to bottom
     */
    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    /**
     * Gets the announcements.
     *
     * @return list of announcements
     */
    @Nonnull
    public List<Announcement> getAnnouncements() {
        // Returns the live list, so changes made through it affect getEnabledAnnouncements,
        // getAnnouncementNames and the next save.
        return announcements;
    }

    /**
     * Sets the announcements.
     *
     * @param announcements list of announcements
     */
    public void setAnnouncements(List<Announcement> announcements) {
        // Stores the given reference without copying. Later changes to the caller's list show up
        // here.
        this.announcements = announcements;
    }

    /**
     * Gets all enabled announcements.
     *
     * @return new list of enabled announcements
     */
    @Nonnull
    public List<Announcement> getEnabledAnnouncements() {
        // Builds a fresh list on each call, in the original order. With the six defaults, only
        // congratulations is enabled, so the result has one element.
        List<Announcement> enabled = new ArrayList<>();
        for (Announcement announcement : announcements) {
            if (announcement.isEnabled()) {
                enabled.add(announcement);
            }
        }
        return enabled;
    }

    @Nonnull
    public Collection<String> getAnnouncementNames() {
        // Keeps list order and duplicates, and drops null or blank names. For example, names
        // [congratulations, " ", daily_bonus] yield [congratulations, daily_bonus]. The result
        // cannot be modified by the caller.
        return announcements.stream()
            .map(Announcement::getName)
            .filter(name -> name != null && !name.isBlank())
            .collect(Collectors.toUnmodifiableList());
    }
}
