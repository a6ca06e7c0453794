package de.rennetia.essentialsplus.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.common.api.LuckPermsUtil;
import de.rennetia.essentialsplus.common.utils.DataFileUtils;
import de.rennetia.essentialsplus.common.utils.SemanticVersion;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.features.customcommands.CustomCommandConfig;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Main plugin configuration, stored in config.json in the plugin directory.
 * <p>
 * Every section has its defaults in its field initializers: a section or key missing from the file keeps
 * its default and is written back on load, so new settings appear in existing files after an update.
 */
public class ConfigManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private static final String FILE_NAME = "config.json";

    /** Version of the plugin and of its data files. */
    public static final SemanticVersion CURRENT_VERSION = SemanticVersion.parse("1.18.0");

    private String version = CURRENT_VERSION.toString();
    private ServerNetworkSettings serverNetworkSettings = new ServerNetworkSettings();
    private List<String> disabledCommands = new ArrayList<>();
    private JoinAndQuitConfig joinAndQuit = new JoinAndQuitConfig();
    private FirstJoinConfig firstJoin = new FirstJoinConfig();
    private MotdConfig motd = new MotdConfig();
    private DiscordConfig discord = new DiscordConfig();
    private GroupSystemConfig groupSystem = new GroupSystemConfig();
    private ChatConfig chat = new ChatConfig();
    private MsgConfig msg = new MsgConfig();
    private BroadcastConfig broadcast = new BroadcastConfig();
    private IgnoreConfig ignore = new IgnoreConfig();
    private MailConfig mail = new MailConfig();
    private AfkConfig afk = new AfkConfig();
    private SleepConfig sleep = new SleepConfig();
    private EconomyConfig economy = new EconomyConfig();
    private HomesConfig homes = new HomesConfig();
    private WarpsConfig warps = new WarpsConfig();
    private KitsConfig kits = new KitsConfig();
    private SpawnConfig spawn = new SpawnConfig();
    private RtpConfig rtp = new RtpConfig();
    private NearConfig near = new NearConfig();
    private NicknameConfig nickname = new NicknameConfig();
    private WorldBorderConfig worldBorder = new WorldBorderConfig();
    private ProtectionConfig protections = new ProtectionConfig();
    private CustomCommandConfig customCommands = new CustomCommandConfig();
    private CommandInterceptionsConfig commandInterceptions = new CommandInterceptionsConfig();

    /**
     * Loads config.json or creates it with defaults if it doesn't exist.
     * <p>
     * Recovery behavior (as for the other data files):
     * - If config.json contains invalid JSON → backup the file, run with defaults
     * - If the file cannot be read (I/O error) → backup the file, run with defaults
     * - Missing sections, keys or server UUID are filled with defaults and the file is saved
     *
     * @param pluginDir Plugin directory path
     * @return Loaded or default configuration
     */
    @Nonnull
    public static ConfigManager load(@Nonnull File pluginDir) {
        File file = new File(pluginDir, FILE_NAME);

        if (!file.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] config.json not found, creating default file..." + pluginDir.getAbsolutePath());
            ConfigManager defaults = createDefault();
            defaults.save(pluginDir);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement tree = JsonParser.parseReader(reader);
            ConfigManager loaded = GSON.fromJson(tree, ConfigManager.class);

            if (loaded == null) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load config.json: Invalid file structure (empty file)");
                return createDefault();
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded config.json (version: " + loaded.version + ")");

            loaded.fillMissing();
            if (loaded.version == null || !CURRENT_VERSION.isEqualTo(loaded.version)) {
                loaded.version = CURRENT_VERSION.toString();
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Updated config.json version to " + CURRENT_VERSION);
            }

            // Write back when defaults were added or values normalized
            if (!GSON.toJsonTree(loaded).equals(tree)) {
                loaded.save(pluginDir);
            }
            return loaded;

        } catch (IOException e) {
            String backupName = DataFileUtils.backupCorruptedFile(file);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read config.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Failed to read config.json (I/O error).");
            return createDefault();
        } catch (JsonSyntaxException e) {
            String backupName = DataFileUtils.backupCorruptedFile(file);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse config.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "config.json contains invalid JSON syntax.");
            return createDefault();
        } catch (Exception e) {
            String backupName = DataFileUtils.backupCorruptedFile(file);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading config.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Unexpected error while loading config.json.");
            return createDefault();
        }
    }

    /**
     * Creates the default configuration (with a new server UUID).
     */
    @Nonnull
    private static ConfigManager createDefault() {
        ConfigManager config = new ConfigManager();
        config.fillMissing();
        return config;
    }

    /**
     * Replaces sections set to null in the file by their defaults and makes sure a server UUID exists.
     */
    private void fillMissing() {
        if (serverNetworkSettings == null) serverNetworkSettings = new ServerNetworkSettings();
        if (serverNetworkSettings.serverUuid == null || serverNetworkSettings.serverUuid.isBlank()) {
            serverNetworkSettings.serverUuid = UUID.randomUUID().toString();
        }
        if (disabledCommands == null) disabledCommands = new ArrayList<>();
        if (joinAndQuit == null) joinAndQuit = new JoinAndQuitConfig();
        if (firstJoin == null) firstJoin = new FirstJoinConfig();
        if (motd == null) motd = new MotdConfig();
        if (discord == null) discord = new DiscordConfig();
        if (groupSystem == null) groupSystem = new GroupSystemConfig();
        if (groupSystem.groups == null) groupSystem.groups = new ArrayList<>();
        if (chat == null) chat = new ChatConfig();
        if (chat.groups == null) chat.groups = new LinkedHashMap<>();
        if (msg == null) msg = new MsgConfig();
        if (broadcast == null) broadcast = new BroadcastConfig();
        if (ignore == null) ignore = new IgnoreConfig();
        if (ignore.duration == null) ignore.duration = new IgnoreConfig.DurationConfig();
        if (ignore.blockedInteractions == null) ignore.blockedInteractions = new IgnoreConfig.BlockedInteractionsConfig();
        if (mail == null) mail = new MailConfig();
        if (afk == null) afk = new AfkConfig();
        if (afk.kick == null) afk.kick = new AfkConfig.KickConfig();
        if (sleep == null) sleep = new SleepConfig();
        if (economy == null) economy = new EconomyConfig();
        if (homes == null) homes = new HomesConfig();
        if (warps == null) warps = new WarpsConfig();
        if (kits == null) kits = new KitsConfig();
        if (spawn == null) spawn = new SpawnConfig();
        if (spawn.worlds == null) spawn.worlds = new LinkedHashMap<>();
        if (rtp == null) rtp = new RtpConfig();
        if (rtp.enabledWorlds == null) rtp.enabledWorlds = new ArrayList<>();
        if (rtp.defaultWorld == null) rtp.defaultWorld = new RtpConfig.DefaultWorld();
        if (near == null) near = new NearConfig();
        if (nickname == null) nickname = new NicknameConfig();
        if (nickname.blacklist == null) nickname.blacklist = new ArrayList<>();
        if (worldBorder == null) worldBorder = new WorldBorderConfig();
        if (protections == null) protections = new ProtectionConfig();
        if (protections.spawn == null) protections.spawn = new ProtectionConfig.SpawnProtectionConfig();
        if (customCommands == null) customCommands = new CustomCommandConfig();
        if (commandInterceptions == null) commandInterceptions = new CommandInterceptionsConfig();
        if (commandInterceptions.commands == null) commandInterceptions.commands = new ArrayList<>();
    }

    /**
     * Saves the configuration to config.json (synchronously).
     *
     * @param pluginDir Plugin directory path
     */
    public synchronized void save(@Nonnull File pluginDir) {
        File file = new File(pluginDir, FILE_NAME);
        try {
            pluginDir.mkdirs();
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved config.json");
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save config.json: " + e.getMessage());
        }
    }

    /**
     * Parses a duration from the config ("30s", "5m", "1d12h", "500ms"); empty, "0" or invalid means 0.
     */
    private static long parseDuration(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        String trimmed = value.trim().toLowerCase();
        try {
            if (trimmed.matches("\\d+ms")) {
                return Long.parseLong(trimmed.substring(0, trimmed.length() - 2));
            }
            if (trimmed.matches("\\d+")) {
                return Long.parseLong(trimmed) * 1000L;
            }
            return TimeUtil.parseTime(trimmed);
        } catch (IllegalArgumentException e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid time '" + value + "' in config.json, using 0");
            return 0;
        }
    }

    public ServerNetworkSettings getServerNetworkSettings() {
        return serverNetworkSettings;
    }

    /**
     * Commands that are not registered, with or without a leading "/" (e.g. "/mail", "tpa").
     */
    public List<String> getDisabledCommands() {
        return disabledCommands;
    }

    public JoinAndQuitConfig getJoinAndQuit() {
        return joinAndQuit;
    }

    public FirstJoinConfig getFirstJoin() {
        return firstJoin;
    }

    public MotdConfig getMotd() {
        return motd;
    }

    public DiscordConfig getDiscord() {
        return discord;
    }

    public GroupSystemConfig getGroupSystem() {
        return groupSystem;
    }

    public ChatConfig getChat() {
        return chat;
    }

    public MsgConfig getMsg() {
        return msg;
    }

    public BroadcastConfig getBroadcast() {
        return broadcast;
    }

    public IgnoreConfig getIgnore() {
        return ignore;
    }

    public MailConfig getMailConfig() {
        return mail;
    }

    public AfkConfig getAfkConfig() {
        return afk;
    }

    public SleepConfig getSleepConfig() {
        return sleep;
    }

    public EconomyConfig getEconomy() {
        return economy;
    }

    public HomesConfig getHomes() {
        return homes;
    }

    public WarpsConfig getWarps() {
        return warps;
    }

    public KitsConfig getKits() {
        return kits;
    }

    public SpawnConfig getSpawn() {
        return spawn;
    }

    public RtpConfig getRtp() {
        return rtp;
    }

    public NearConfig getNear() {
        return near;
    }

    public NicknameConfig getNickname() {
        return nickname;
    }

    public WorldBorderConfig getWorldBorderConfig() {
        return worldBorder;
    }

    public ProtectionConfig getProtections() {
        return protections;
    }

    public CustomCommandConfig getCustomCommands() {
        return customCommands;
    }

    public CommandInterceptionsConfig getCommandInterceptions() {
        return commandInterceptions;
    }

    // ==================== Sections ====================

    /**
     * Identifies this server; stamped into homes, warps and spawns.
     */
    public static class ServerNetworkSettings {
        private String serverUuid;

        public String getServerUuid() {
            return serverUuid;
        }
    }

    /**
     * Join and quit broadcasts. When enabled, the vanilla join/leave messages are suppressed.
     * Placeholder: {player} (display name); the join message also resolves all other placeholders.
     */
    public static class JoinAndQuitConfig {
        private boolean enabled = true;
        private String joinMessage = "<gray>[<green>+</green>]</gray> <yellow>{player}</yellow> <gray>joined the server</gray>";
        private String quitMessage = "<gray>[<red>-</red>]</gray> <yellow>{player}</yellow> <gray>left the server</gray>";

        public boolean isEnabled() {
            return enabled;
        }

        public String getJoinMessage() {
            return joinMessage != null ? joinMessage : "";
        }

        public String getQuitMessage() {
            return quitMessage != null ? quitMessage : "";
        }
    }

    /**
     * Actions for a player's very first join.
     */
    public static class FirstJoinConfig {
        private boolean enabled = true;
        private boolean showMotdIfEnabled = true;
        private boolean broadcastToAll = true;
        private List<String> messages = new ArrayList<>(List.of(
                "<gold>Welcome <yellow>{player}</yellow> to the server for the first time!</gold>"));
        private List<String> kits = new ArrayList<>();
        private List<String> runAsServer = new ArrayList<>();
        private List<String> runAsPlayer = new ArrayList<>();
        // Legacy (before 1.18.0): first-join warp, migrated to a FIRST_JOIN spawn and then removed
        private TeleportConfig teleport;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isShowMotdIfEnabled() {
            return showMotdIfEnabled;
        }

        public boolean isBroadcastToAll() {
            return broadcastToAll;
        }

        public List<String> getMessages() {
            return messages;
        }

        public List<String> getKits() {
            return kits;
        }

        public List<String> getRunAsServer() {
            return runAsServer;
        }

        public List<String> getRunAsPlayer() {
            return runAsPlayer;
        }

        @Nullable
        public TeleportConfig getTeleport() {
            return teleport;
        }

        public void setTeleport(@Nullable TeleportConfig teleport) {
            this.teleport = teleport;
        }

        /**
         * Legacy first-join teleport to a warp.
         */
        public static class TeleportConfig {
            private boolean enabled;
            private String warpName;

            public boolean isEnabled() {
                return enabled;
            }

            public String getWarpName() {
                return warpName;
            }
        }
    }

    /**
     * Message of the day, shown on join to players with essentialsplus.motd.
     */
    public static class MotdConfig {
        private boolean enabled = true;
        private List<String> messages = new ArrayList<>(List.of(
                "<gold>Welcome back, <yellow>{player}</yellow>!</gold>",
                "<gray>Type <yellow>/help</yellow> to see the available commands.</gray>"));

        public boolean isEnabled() {
            return enabled;
        }

        public List<String> getMessages() {
            return messages != null ? messages : List.of();
        }
    }

    public static class DiscordConfig {
        private String link = "https://discord.gg/exampleinvite";

        public String getLink() {
            return link != null ? link : "";
        }
    }

    /**
     * A permission group with its priority and chat decorations.
     */
    public static class Group {
        private String name;
        private int priority;
        private String prefix = "";
        private String suffix = "";
        private String tag = "";

        private Group() {
            // For Gson: keeps the defaults of fields missing from the file
        }

        public Group(String name, int priority, String prefix, String suffix, String tag) {
            this.name = name;
            this.priority = priority;
            this.prefix = prefix;
            this.suffix = suffix;
            this.tag = tag;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Groups known to the plugin (for chat formats, prefixes and group spawns).
     * With syncWithLuckPerms, LuckPerms groups are added on start and reload, and the chat uses the LuckPerms primary group.
     */
    public static class GroupSystemConfig {
        private boolean syncWithLuckPerms = true;
        private List<Group> groups = new ArrayList<>(List.of(
                new Group("Default", 0, "", "", ""),
                new Group("OP", 100, "<red>[Admin]</red> ", "", "<red>[A]</red>")));

        public boolean isSyncWithLuckPerms() {
            return syncWithLuckPerms;
        }

        public List<Group> getGroups() {
            return groups;
        }

        /**
         * @return the configured group with that name (case-insensitive), or null
         */
        @Nullable
        public Group getGroupByName(@Nullable String name) {
            if (name == null) {
                return null;
            }
            for (Group group : groups) {
                if (group.getName() != null && group.getName().equalsIgnoreCase(name)) {
                    return group;
                }
            }
            return null;
        }

        /**
         * Picks the player's group with the highest configured priority.
         *
         * @param playerGroups the player's group names
         * @return the name of that group as configured, or "Default" if none of them is configured
         */
        @Nonnull
        public String getHighestPriorityGroup(@Nullable Set<String> playerGroups) {
            List<String> sorted = getGroupsSortedByPriority(playerGroups);
            for (String name : sorted) {
                Group group = getGroupByName(name);
                if (group != null) {
                    return group.getName();
                }
            }
            return "Default";
        }

        /**
         * Sorts group names by configured priority, highest first; unconfigured groups come last.
         */
        @Nonnull
        public List<String> getGroupsSortedByPriority(@Nullable Set<String> groupNames) {
            List<String> sorted = new ArrayList<>();
            if (groupNames == null) {
                return sorted;
            }
            sorted.addAll(groupNames);
            sorted.sort(Comparator.comparingInt((String name) -> {
                Group group = getGroupByName(name);
                return group != null ? group.getPriority() : Integer.MIN_VALUE;
            }).reversed().thenComparing(String.CASE_INSENSITIVE_ORDER));
            return sorted;
        }

        /**
         * Adds every LuckPerms group that is not configured yet, with its LuckPerms weight as priority.
         *
         * @return true if groups were added (the config should be saved)
         */
        public boolean syncGroupsWithLuckPerms() {
            if (!LuckPermsUtil.isLuckPermsAvailable()) {
                return false;
            }
            boolean changed = false;
            for (String name : LuckPermsUtil.getAllGroups()) {
                if (getGroupByName(name) == null) {
                    groups.add(new Group(name, LuckPermsUtil.getGroupWeight(name), "", "", ""));
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Added LuckPerms group '" + name + "' to the group system");
                    changed = true;
                }
            }
            return changed;
        }
    }

    /**
     * Chat formatting. Each group has its own format; placeholders: {player}, {message}, {prefix}, {suffix},
     * {group}, {tag}, {displayName} and the other internal and PlaceholderAPI placeholders.
     */
    public static class ChatConfig {
        public static final String DEFAULT_FORMAT = "{prefix}<white>{player}</white>{suffix}<gray>:</gray> {message}";

        private boolean enabled = true;
        private boolean ignoreChatCancellations = false;
        private boolean syncWithGroupSystem = true;
        private Map<String, String> groups = defaultGroups();

        private static Map<String, String> defaultGroups() {
            Map<String, String> defaults = new LinkedHashMap<>();
            defaults.put("Default", DEFAULT_FORMAT);
            defaults.put("OP", DEFAULT_FORMAT);
            return defaults;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @return true to format and send messages even when another plugin cancelled the chat event
         */
        public boolean isIgnoreChatCancellations() {
            return ignoreChatCancellations;
        }

        public boolean isSyncWithGroupSystem() {
            return syncWithGroupSystem;
        }

        /**
         * @return the chat format of the group (case-insensitive), else the "Default" group's, else the built-in format
         */
        @Nonnull
        public String getGroupChatFromString(@Nullable String groupName) {
            String format = findFormat(groupName);
            if (format == null) {
                format = findFormat("Default");
            }
            return format != null ? format : DEFAULT_FORMAT;
        }

        @Nullable
        private String findFormat(@Nullable String groupName) {
            if (groupName == null) {
                return null;
            }
            for (Map.Entry<String, String> entry : groups.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(groupName) && entry.getValue() != null) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /**
         * Adds a chat format (the default one) for every group of the group system that has none.
         *
         * @return true if formats were added (the config should be saved)
         */
        public boolean syncChatGroupsWithGroupSystem(@Nonnull GroupSystemConfig groupSystem) {
            boolean changed = false;
            for (Group group : groupSystem.getGroups()) {
                if (group.getName() != null && findFormat(group.getName()) == null) {
                    groups.put(group.getName(), getGroupChatFromString("Default"));
                    changed = true;
                }
            }
            return changed;
        }
    }

    /**
     * Private message formats. Placeholders: {sender}, {receiver}, {message}.
     */
    public static class MsgConfig {
        private String senderFormat = "<gray>[<gold>me</gold> -> <gold>{receiver}</gold>]</gray> <white>{message}</white>";
        private String receiverFormat = "<gray>[<gold>{sender}</gold> -> <gold>me</gold>]</gray> <white>{message}</white>";

        public String getSenderFormat() {
            return senderFormat;
        }

        public String getReceiverFormat() {
            return receiverFormat;
        }
    }

    /**
     * Prefix put before every /broadcast message.
     */
    public static class BroadcastConfig {
        private String format = "<gold>[<red>Broadcast</red>]</gold> ";

        public String getFormat() {
            return format != null ? format : "";
        }
    }

    /**
     * /ignore settings. Durations are time strings like "7d" or "12h".
     */
    public static class IgnoreConfig {
        private boolean enabled = true;
        private boolean silentModeDefault = false;
        private DurationConfig duration = new DurationConfig();
        private BlockedInteractionsConfig blockedInteractions = new BlockedInteractionsConfig();

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSilentModeDefault() {
            return silentModeDefault;
        }

        public DurationConfig getDuration() {
            return duration;
        }

        public BlockedInteractionsConfig getBlockedInteractions() {
            return blockedInteractions;
        }

        public static class DurationConfig {
            @SerializedName("default")
            private String defaultDuration = "30d";
            @SerializedName("maximum")
            private String maximumDuration = "365d";

            public long getDefaultDurationMillis() {
                return parseDuration(defaultDuration);
            }

            public long getMaximumDurationMillis() {
                return parseDuration(maximumDuration);
            }
        }

        /**
         * What an ignored player can no longer do towards the player ignoring them.
         */
        public static class BlockedInteractionsConfig {
            private boolean chat = true;
            private boolean messages = true;
            private boolean mail = true;
            private boolean tpa = true;

            public boolean isChat() {
                return chat;
            }

            public boolean isMessages() {
                return messages;
            }

            public boolean isMail() {
                return mail;
            }

            public boolean isTpa() {
                return tpa;
            }
        }
    }

    /**
     * /mail limits: spam protection (cooldown in seconds, similarity 0.0-1.0) and inbox size.
     */
    public static class MailConfig {
        private boolean spamProtectionEnabled = true;
        private int spamProtectionCooldown = 30;
        private boolean similarityCheckEnabled = true;
        private double similarityThreshold = 0.8;
        private boolean inboxLimitEnabled = true;
        private int inboxLimit = 50;

        public boolean isSpamProtectionEnabled() {
            return spamProtectionEnabled;
        }

        public int getSpamProtectionCooldown() {
            return spamProtectionCooldown;
        }

        public boolean isSimilarityCheckEnabled() {
            return similarityCheckEnabled;
        }

        public double getSimilarityThreshold() {
            return similarityThreshold;
        }

        public boolean isInboxLimitEnabled() {
            return inboxLimitEnabled;
        }

        public int getInboxLimit() {
            return inboxLimit;
        }
    }

    /**
     * AFK detection. Times are time strings ("5m"); "0" disables automatic AFK / kick.
     */
    public static class AfkConfig {
        private boolean enabled = true;
        private String autoAFKTime = "5m";
        private boolean broadcast = true;
        private boolean enableAutoAFKPermissionBypass = false;
        private KickConfig kick = new KickConfig();

        public boolean isEnabled() {
            return enabled;
        }

        public long getAutoAFKTimeMillis() {
            return parseDuration(autoAFKTime);
        }

        public boolean isBroadcast() {
            return broadcast;
        }

        /**
         * @return true if essentialsplus.afk.bypass.autoafktime exempts players from automatic AFK
         */
        public boolean isEnableAutoAFKPermissionBypass() {
            return enableAutoAFKPermissionBypass;
        }

        public KickConfig getKick() {
            return kick;
        }

        public static class KickConfig {
            private boolean enabled = false;
            private String autoKickTime = "30m";

            public boolean isEnabled() {
                return enabled;
            }

            public long getAutoKickTimeMillis() {
                return parseDuration(autoKickTime);
            }
        }
    }

    /**
     * Skips the night when this percentage of the players in a world sleeps.
     */
    public static class SleepConfig {
        private boolean enabled = true;
        private int percentage = 50;

        public boolean isEnabled() {
            return enabled;
        }

        public int getPercentage() {
            return percentage;
        }
    }

    /**
     * Built-in economy. When disabled, /money and /pay are not registered and VaultUnlocked is used if present.
     */
    public static class EconomyConfig {
        private boolean enabled = true;
        private String currencySymbol = "$";
        private String currencyNameSingular = "Dollar";
        private String currencyNamePlural = "Dollars";
        private double startBalance = 100.0;
        private double minBalance = 0.0;
        private double maxBalance = 1_000_000_000.0;
        private boolean transactionLogging = true;

        public boolean isEnabled() {
            return enabled;
        }

        public String getCurrencySymbol() {
            return currencySymbol;
        }

        public String getCurrencyNameSingular() {
            return currencyNameSingular;
        }

        public String getCurrencyNamePlural() {
            return currencyNamePlural;
        }

        public double getStartBalance() {
            return startBalance;
        }

        public double getMinBalance() {
            return minBalance;
        }

        public double getMaxBalance() {
            return maxBalance;
        }

        public boolean isTransactionLogging() {
            return transactionLogging;
        }
    }

    /**
     * With limitsEnabled, /sethome allows essentialsplus.sethome.limit.&lt;N&gt; homes (or .infinite; 1 without either).
     */
    public static class HomesConfig {
        private boolean limitsEnabled = false;

        public boolean isLimitsEnabled() {
            return limitsEnabled;
        }
    }

    public static class WarpsConfig {
        private boolean hideWarpsWithoutPermission = true;

        public boolean isHideWarpsWithoutPermission() {
            return hideWarpsWithoutPermission;
        }
    }

    public static class KitsConfig {
        private boolean hideKitsWithoutPermission = true;

        public boolean isHideKitsWithoutPermission() {
            return hideKitsWithoutPermission;
        }
    }

    /**
     * Spawn resolution. Each order is a list of spawn types tried in turn (GROUP, FIRST_JOIN, MAIN, WORLD, DEFAULT);
     * DEFAULT stops with no plugin spawn (the game's own spawn is used). Per-world orders override the global ones.
     */
    public static class SpawnConfig {
        private boolean inheritedGroupSpawns = false;
        private List<SpawnType> commandOrder = new ArrayList<>(List.of(SpawnType.GROUP, SpawnType.MAIN, SpawnType.WORLD, SpawnType.DEFAULT));
        private List<SpawnType> joinOrder = new ArrayList<>(List.of(SpawnType.FIRST_JOIN, SpawnType.DEFAULT));
        private List<SpawnType> deathOrder = new ArrayList<>(List.of(SpawnType.GROUP, SpawnType.MAIN, SpawnType.WORLD, SpawnType.DEFAULT));
        private Map<String, WorldSpawnOrders> worlds = new LinkedHashMap<>();

        /**
         * @return true to try every group of the player (highest priority first) instead of only the primary group
         */
        public boolean isInheritedGroupSpawns() {
            return inheritedGroupSpawns;
        }

        @Nonnull
        public List<SpawnType> getCommandOrderForWorld(@Nonnull String worldName) {
            WorldSpawnOrders orders = findWorld(worldName);
            return orderOrDefault(orders != null ? orders.commandOrder : null, commandOrder);
        }

        @Nonnull
        public List<SpawnType> getJoinOrderForWorld(@Nonnull String worldName) {
            WorldSpawnOrders orders = findWorld(worldName);
            return orderOrDefault(orders != null ? orders.joinOrder : null, joinOrder);
        }

        @Nonnull
        public List<SpawnType> getDeathOrderForWorld(@Nonnull String worldName) {
            WorldSpawnOrders orders = findWorld(worldName);
            return orderOrDefault(orders != null ? orders.deathOrder : null, deathOrder);
        }

        @Nullable
        private WorldSpawnOrders findWorld(@Nonnull String worldName) {
            for (Map.Entry<String, WorldSpawnOrders> entry : worlds.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(worldName)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        private static List<SpawnType> orderOrDefault(@Nullable List<SpawnType> order, @Nullable List<SpawnType> fallback) {
            if (order != null) {
                return order;
            }
            return fallback != null ? fallback : List.of(SpawnType.DEFAULT);
        }

        /**
         * Per-world orders; an order left out uses the global one.
         */
        public static class WorldSpawnOrders {
            private List<SpawnType> commandOrder;
            private List<SpawnType> joinOrder;
            private List<SpawnType> deathOrder;
        }
    }

    /**
     * /rtp settings. Radii are in blocks around the world spawn (or the player with useWorldSpawnAsCenter false).
     */
    public static class RtpConfig {
        private List<String> enabledWorlds = new ArrayList<>(List.of("default"));
        private DefaultWorld defaultWorld = new DefaultWorld();
        private int minRadius = 100;
        private int maxRadius = 5000;
        private int maxChecks = 10;
        private boolean useWorldSpawnAsCenter = true;

        public boolean isWorldEnabled(@Nullable String worldName) {
            if (worldName == null) {
                return false;
            }
            for (String name : enabledWorlds) {
                if (name != null && name.equalsIgnoreCase(worldName)) {
                    return true;
                }
            }
            return false;
        }

        public DefaultWorld getDefaultWorld() {
            return defaultWorld;
        }

        public int getMinRadius() {
            return minRadius;
        }

        public int getMaxRadius() {
            return maxRadius;
        }

        public int getMaxChecks() {
            return maxChecks;
        }

        public boolean isUseWorldSpawnAsCenter() {
            return useWorldSpawnAsCenter;
        }

        /**
         * World used instead when /rtp is run in a world that is not enabled.
         */
        public static class DefaultWorld {
            private boolean enabled = true;
            private String name = "default";

            public boolean isEnabled() {
                return enabled;
            }

            public String getName() {
                return name;
            }
        }
    }

    public static class NearConfig {
        private double radius = 200.0;
        private boolean showDistance = true;

        public double getRadius() {
            return radius;
        }

        public boolean isShowDistance() {
            return showDistance;
        }
    }

    /**
     * Nicknames. Prefix and suffix are put around the nickname ({player} in them is the plain nickname).
     */
    public static class NicknameConfig {
        private boolean enabled = true;
        private String prefix = "~";
        private String suffix = "";
        private int minLength = 3;
        private int maxLength = 16;
        private boolean preventDuplicates = true;
        private List<String> blacklist = new ArrayList<>(List.of("admin", "owner", "moderator", "console"));

        public boolean isEnabled() {
            return enabled;
        }

        public String getPrefix() {
            return prefix != null ? prefix : "";
        }

        public String getSuffix() {
            return suffix != null ? suffix : "";
        }

        public int getMinLength() {
            return minLength;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public boolean isPreventDuplicates() {
            return preventDuplicates;
        }

        public List<String> getBlacklist() {
            return blacklist;
        }
    }

    /**
     * World border settings shared by all borders (the borders themselves are in worldborders.json).
     */
    public static class WorldBorderConfig {
        private double warningDistance = 10.0;

        /**
         * @return distance from the edge, in blocks, at which players are warned (0 = no warning)
         */
        public double getWarningDistance() {
            return warningDistance;
        }
    }

    /**
     * Protections. Spawn protection covers a circle of the given radius around each world's spawn;
     * essentialsplus.protection.bypass exempts.
     */
    public static class ProtectionConfig {
        private boolean enabled = true;
        private SpawnProtectionConfig spawn = new SpawnProtectionConfig();

        public boolean isEnabled() {
            return enabled;
        }

        public SpawnProtectionConfig getSpawn() {
            return spawn;
        }

        public static class SpawnProtectionConfig {
            private boolean enabled = true;
            private int radius = 16;
            private boolean pvp = true;

            public boolean isEnabled() {
                return enabled;
            }

            public int getRadius() {
                return radius;
            }

            /**
             * @return true if damage is also prevented inside the protected area
             */
            public boolean isPvp() {
                return pvp;
            }
        }
    }

    /**
     * Price, warmup and cooldown per command, matched against the command's interception key (e.g. "home", "mail send").
     */
    public static class CommandInterceptionsConfig {
        private List<CommandInterceptionConfig> commands = new ArrayList<>();

        public List<CommandInterceptionConfig> getCommands() {
            return commands;
        }
    }

    /**
     * One command's interception: price (currency), warmup and cooldown (time strings like "5s", "1m").
     */
    public static class CommandInterceptionConfig {
        private String command;
        private double price;
        private String warmup = "0s";
        private String cooldown = "0s";
        private boolean warmupMovementAllowed = false;

        public CommandInterceptionConfig() {
        }

        public CommandInterceptionConfig(String command, double price, String warmup, String cooldown, boolean warmupMovementAllowed) {
            this.command = command;
            this.price = price;
            this.warmup = warmup;
            this.cooldown = cooldown;
            this.warmupMovementAllowed = warmupMovementAllowed;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setWarmup(String warmup) {
            this.warmup = warmup;
        }

        public long getWarmupMillis() {
            return parseDuration(warmup);
        }

        public void setCooldown(String cooldown) {
            this.cooldown = cooldown;
        }

        public long getCooldownMillis() {
            return parseDuration(cooldown);
        }

        public boolean isWarmupMovementAllowed() {
            return warmupMovementAllowed;
        }

        public void setWarmupMovementAllowed(boolean warmupMovementAllowed) {
            this.warmupMovementAllowed = warmupMovementAllowed;
        }
    }
}
