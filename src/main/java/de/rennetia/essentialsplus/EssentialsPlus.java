/*
 * Bootstraps the plugin: it builds the feature managers, wires commands, event handlers and
 * background tasks to them, and saves their data when the server stops. The managers are held in
 * static fields and read by the rest of the plugin through static getters, so they are null until
 * setupEssentialsPlus has run. The server calls setup first, which builds the managers and
 * registers listeners, entity systems and two scheduled tasks. It then calls start, which
 * registers commands, runs the group and chat syncs and loads kits. On shutdown the scheduled
 * tasks are stopped, sessions of players still online are ended, and shutdownEssentialsPlus saves
 * every manager that was created.
 */
package de.rennetia.essentialsplus;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.RemovedPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.api.PlaceholderAPI;
import de.rennetia.essentialsplus.common.api.PlaceholderAPIUtils;
import de.rennetia.essentialsplus.common.events.PlayerDeathEvent;
import de.rennetia.essentialsplus.common.events.PlayerMoveEvent;
import de.rennetia.essentialsplus.common.events.PlayerPositionTracker;
import de.rennetia.essentialsplus.common.events.PlayerTeleportEvent;
import de.rennetia.essentialsplus.common.user.UserManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.Languages;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.core.update.UpdateChecker;
import de.rennetia.essentialsplus.economy.EconomyManager;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementScheduler;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;
import de.rennetia.essentialsplus.features.communication.mute.commands.EventListenerMute;
import de.rennetia.essentialsplus.features.communication.socialspy.SocialSpyManager;
import de.rennetia.essentialsplus.features.customcommands.CustomCommandManager;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopManager;
import de.rennetia.essentialsplus.features.moderation.ipban.IPBanManager;
import de.rennetia.essentialsplus.features.moderation.tempban.commands.EventListenerTempBan;
import de.rennetia.essentialsplus.features.player.afk.AFKListener;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.server.kits.kit.KitsManager;
import de.rennetia.essentialsplus.features.server.rules.RulesManager;
import de.rennetia.essentialsplus.features.server.sleep.SleepPercentageManager;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorderListener;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorderManager;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnsManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;
import de.rennetia.essentialsplus.protection.ProtectionManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Only one instance is expected: setup stores this object in the static plugin field, and every
 * other class reaches managers through the static getters rather than through an instance.
 */
public class EssentialsPlus extends JavaPlugin {

    /**
     * Shared logger for every message below; debug and trace lines use the levels DebugLogger
     * returns, so their visibility follows that setting rather than a fixed level.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * The manager fields below are assigned in setupEssentialsPlus, except kitsManager, which
     * loadKits assigns from start; until then each getter returns null.
     */
    private static RulesManager rulesManager;
    private static HomesManager homesManager;
    private static WarpsManager warpsManager;
    private static SpawnsManager spawnsManager;
    private static KitsManager kitsManager;
    private static TPAManager tpaManager;
    private static UserManager userManager;
    private static ConfigManager configManager;
    private static BackManager backManager;
    private static IPBanManager ipBanManager;
    /**
     * Set to this instance at the top of setup, before setupEssentialsPlus, because the economy
     * and custom command managers are given this reference while they are built.
     */
    private static EssentialsPlus plugin;
    private static UpdateChecker updateChecker;
    private static PlayerPositionTracker positionTracker;
    private static TeleportManager teleportManager;
    private static ProtectionManager protectionManager;
    private static EconomyManager economyManager;
    private static AdminShopManager adminShopManager;
    private static MailManager mailManager;

    private static AnnouncementManager announcementManager;
    private static AnnouncementScheduler announcementScheduler;
    private static CustomCommandManager customCommandManager;

    private static SocialSpyManager socialSpyManager;

    private static WorldBorderManager worldBorderManager;

    /**
     * Plugin data folder as a File; every load and save call below is passed this value, so it
     * must be set before setupEssentialsPlus runs.
     */
    private static File dataDirectory;
    /**
     * Single-thread executor and its repeating job for the position tracker, created in
     * startPositionTracker and stopped in shutdown.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> task;

    /**
     * Separate executor for the daily update check, kept apart so a slow network check cannot
     * delay the one-second position checks.
     */
    private ScheduledExecutorService updateScheduler;
    private ScheduledFuture<?> updateTask;

    /**
     * Language files holder; built and reloaded at the end of setupEssentialsPlus, after all other
     * managers.
     */
    private static Languages language;

    /**
     * Hands the server's init data to JavaPlugin; no managers are built here, that work waits for
     * setup.
     */
    public EssentialsPlus(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Like every getter below, this returns whatever setupEssentialsPlus last stored, or null when
     * called before setup.
     */
    public static RulesManager getRulesManager() {
        return rulesManager;
    }

    public static HomesManager getHomesManager() {
        return homesManager;
    }

    public static WarpsManager getWarpsManager() {
        return warpsManager;
    }

    public static SpawnsManager getSpawnsManager() {
        return spawnsManager;
    }

    public static KitsManager getKitsManager() {
        return kitsManager;
    }

    public static TPAManager getTpaManager() {
        return tpaManager;
    }

    /**
     * Returns the same UserManager type as the import; the qualified name changes nothing.
     */
    public static de.rennetia.essentialsplus.common.user.UserManager getUserManager() {
        return userManager;
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }


    /**
     * The BackManager is made fresh on each setup and filled by the teleport and death handlers in
     * this class; shutdownEssentialsPlus does not save it.
     */
    public static BackManager getBackManager() {
        return backManager;
    }

    /**
     * Built with the data folder during setup, and its ban count is logged right after
     * construction.
     */
    public static de.rennetia.essentialsplus.features.moderation.ipban.IPBanManager getIPBanManager() {
        return ipBanManager;
    }

    /**
     * Returns the instance stored by setup, or null before setup has run.
     */
    public static EssentialsPlus getPlugin() {
        return plugin;
    }

    /**
     * Returns the data folder captured in setup.
     */
    public static File getPluginFolder() {
        return dataDirectory;
    }

    /**
     * Built in setup with ConfigManager.CURRENT_VERSION as its version text, then polled by
     * startUpdateChecker.
     */
    public static UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * Tracker polled once a second by checkPosition and trimmed on disconnect.
     */
    public static PlayerPositionTracker getPositionTracker() {
        return positionTracker;
    }

    public static TeleportManager getTeleportManager() {
        return teleportManager;
    }

    public static ProtectionManager getProtectionManager() {
        return protectionManager;
    }

    public static EconomyManager getEconomyManager() {
        return economyManager;
    }

    public static AdminShopManager getAdminShopManager() {
        return adminShopManager;
    }

    /**
     * Stays null when /mail is listed as disabled, so callers must check for null before use.
     */
    public static MailManager getMailManager() {
        return mailManager;
    }

    public static AnnouncementManager getAnnouncementManager() {
        return announcementManager;
    }

    /**
     * Replaces only the stored reference; the running scheduler is not restarted by this call.
     */
    public static void setAnnouncementManager(AnnouncementManager manager) {
        announcementManager = manager;
    }

    public static AnnouncementScheduler getAnnouncementScheduler() {
        return announcementScheduler;
    }

    /**
     * Whatever scheduler is stored here when the plugin stops is the one shutdownEssentialsPlus
     * shuts down, so a replaced scheduler must be stopped by the caller.
     */
    public static void setAnnouncementScheduler(AnnouncementScheduler scheduler) {
        announcementScheduler = scheduler;
    }

    /**
     * Created during setup; its custom commands are loaded at the end of registerCommands, after
     * the built-in commands.
     */
    public static CustomCommandManager getCustomCommandManager() {
        return customCommandManager;
    }

    public static SocialSpyManager getSocialSpyManager() {
        return socialSpyManager;
    }

    /**
     * Built from the data folder path; disconnect handling calls cleanup on it per player and
     * shutdownEssentialsPlus calls shutdown.
     */
    public static de.rennetia.essentialsplus.features.server.worldborder.WorldBorderManager getWorldBorderManager() {
        return worldBorderManager;
    }

    /**
     * Order matters here: configManager is loaded first because isCommandEnabled, the economy and
     * the sleep check all read it, and userManager is loaded before the economy manager, which
     * receives it. dataDirectory and plugin must already be set.
     */
    public static void setupEssentialsPlus() {
        configManager = ConfigManager.load(dataDirectory);
        userManager = new de.rennetia.essentialsplus.common.user.UserManager(dataDirectory);
        // Users are read from disk before anything that reads user data is constructed.
        userManager.load();
        homesManager = HomesManager.load(dataDirectory);
        warpsManager = WarpsManager.load(dataDirectory);
        spawnsManager = SpawnsManager.load(dataDirectory);
        tpaManager = new TPAManager();
        backManager = new BackManager();
        ipBanManager = new de.rennetia.essentialsplus.features.moderation.ipban.IPBanManager(dataDirectory);
        // The ban count is logged so a startup log shows how many IP bans were loaded from the
        // data folder.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] IP Ban Manager initialized with " + ipBanManager.getBanCount() + " bans");
        rulesManager = RulesManager.load(dataDirectory);
        positionTracker = new PlayerPositionTracker();
        teleportManager = new TeleportManager();
        protectionManager = new ProtectionManager();
        // The protection manager needs an explicit initialize call after construction.
        protectionManager.initialize();

        // The economy manager is built whatever the economy config says; only the money commands
        // and the VaultUnlocked hookup in registerCommands check isEnabled.
        economyManager = new EconomyManager(plugin, userManager, configManager.getEconomy());
        // Publishes the manager through the static EconomyAPI so other code can reach the economy
        // without this class.
        de.rennetia.essentialsplus.economy.EconomyAPI.initialize(economyManager);
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Economy system enabled");

        adminShopManager = new AdminShopManager(dataDirectory);
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Admin Shop system enabled");

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Economy system disabled");

        // Reuses the disabled-commands list to decide whether mail data is loaded at all; when
        // /mail is disabled mailManager is left as it was.
        boolean isMailSystemEnabled = isCommandEnabled("/mail");
        if (isMailSystemEnabled) {
            mailManager = MailManager.load(dataDirectory);
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Mail system enabled");
        } else {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Mail system disabled");
        }

        // Announcements are loaded and the scheduler started right away, so timed announcements
        // begin during setup, before commands exist.
        announcementManager = AnnouncementManager.load(dataDirectory);
        announcementScheduler = new AnnouncementScheduler(announcementManager);
        announcementScheduler.start();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Announcement system initialized");

        customCommandManager = new CustomCommandManager(plugin);

        socialSpyManager = new SocialSpyManager();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] SocialSpy system initialized");

        // The sleep percentage feature is started only when its config flag is on;
        // shutdownEssentialsPlus checks the same flag before stopping it.
        if (configManager.getSleepConfig().isEnabled()) {
            SleepPercentageManager.getInstance().start();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Sleep Percentage system started");
        } else {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Sleep Percentage system disabled");
        }

        // Unlike the other managers, this one takes a Path, so the File is converted here.
        worldBorderManager = new de.rennetia.essentialsplus.features.server.worldborder.WorldBorderManager(dataDirectory.toPath());
        LOGGER.at(Level.INFO).log("[EssentialsPlus] WorldBorder system initialized");

        // Language files are reloaded last, after all managers exist.
        language = new Languages(dataDirectory);
        language.reloadLanguageFiles();
    }

    /**
     * Called from start rather than setup, so kitsManager stays null for the whole setup phase.
     */
    public static void loadKits() {
        kitsManager = KitsManager.load(dataDirectory);
    }

    /**
     * Every manager is null-checked because setup may have stopped partway through; shutdown calls
     * this only after ending the sessions of online players, so userManager.save writes those
     * ended sessions.
     */
    public static void shutdownEssentialsPlus() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Saving data...");

        if (userManager != null) {
            userManager.save();
        }
        if (homesManager != null) {
            homesManager.save(dataDirectory);
        }
        if (warpsManager != null) {
            warpsManager.save(dataDirectory);
        }
        if (spawnsManager != null) {
            spawnsManager.save(dataDirectory);
        }
        if (kitsManager != null) {
            kitsManager.saveAllKits();
        }
        if (mailManager != null) {
            mailManager.save();
        }

        // Stops timed announcements so none are sent during teardown.
        if (announcementScheduler != null) {
            announcementScheduler.shutdown();
        }

        // Tracked positions are memory only and are cleared rather than saved.
        if (positionTracker != null) {
            positionTracker.clear();
        }

        if (economyManager != null) {
            economyManager.shutdown();
        }

        // Mirrors the start condition in setupEssentialsPlus, so the sleep manager is shut down
        // only when it was started under the same config.
        if (configManager.getSleepConfig().isEnabled()) {
            SleepPercentageManager.getInstance().shutdown();
        }

        if (worldBorderManager != null) {
            worldBorderManager.shutdown();
        }

        // Runs last, after all data is saved; the work it schedules runs later on each world's
        // thread, so it may finish after the teardown message is logged.
        disableFlyAndGodForAllPlayers();

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Teardown complete");
    }

    /**
     * For each online player, disabling fly and god is queued onto that player's world via
     * world.execute, because entity store changes are made on the world's own thread. Players
     * whose ref is null or invalid, or whose world is not found, are skipped.
     */
    private static void disableFlyAndGodForAllPlayers() {
        for (com.hypixel.hytale.server.core.universe.PlayerRef playerRef : Universe.get().getPlayers()) {
            com.hypixel.hytale.component.Ref<EntityStore> ref = playerRef.getReference();
            com.hypixel.hytale.server.core.universe.world.World world = Universe.get().getWorld(playerRef.getWorldUuid());
            if (ref == null || !ref.isValid() || world == null) {
                continue;
            }
            world.execute(() -> {
                de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager.getInstance().disableFly(ref.getStore(), ref, playerRef);
                de.rennetia.essentialsplus.features.player.status.god.GodStatusManager.getInstance().disableGod(ref.getStore(), ref, playerRef);
            });
        }
    }

    /**
     * Returns false when the name is listed in the config's disabled commands, either as given in
     * lowercase or with a leading slash. Example: "Mail" looks up "mail" and "/mail"; "/MAIL"
     * looks up "/mail" twice. Null or empty names count as enabled.
     */
    private static boolean isCommandEnabled(String commandName) {
        if (commandName == null || commandName.isEmpty()) {
            return true;
        }
        
        // Lowercased and slash-prefixed so that a config entry written as "/mail" matches a
        // command whose name is "mail".
        String normalized = commandName.toLowerCase();
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        
        return !configManager.getDisabledCommands().contains(commandName.toLowerCase())
            && !configManager.getDisabledCommands().contains(normalized);
    }

    /**
     * Entry point the server calls first: plugin and dataDirectory are set before
     * setupEssentialsPlus, which reads both, and listeners are registered only after the managers
     * they use exist.
     */
    @Override
    protected void setup() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Setup...");

        plugin = this;
        dataDirectory = this.getDataDirectory().toFile();

        setupEssentialsPlus();

        // The update checker is created after setupEssentialsPlus, whose config load happens
        // first, and is given the current version as a string.
        updateChecker = new UpdateChecker(ConfigManager.CURRENT_VERSION.toString());
        startUpdateChecker();

        // Listener registration reads the AFK config, so it needs configManager from
        // setupEssentialsPlus.
        registerListeners();

        registerEntitySystems();

        // The position tracker task starts last, so its first run, which is immediate, finds
        // positionTracker already set.
        startPositionTracker();

        LOGGER.at(Level.INFO).log("[EssentialsPlus] setup complete");
    }

    /**
     * Registers the vanish visibility system on the entity store; a failure here is logged as
     * severe but does not stop setup.
     */
    private void registerEntitySystems() {
        try {
            getEntityStoreRegistry().registerSystem(
                new de.rennetia.essentialsplus.features.player.status.vanish.VanishVisibilitySystem(
                    de.rennetia.essentialsplus.features.player.status.vanish.VanishManager.getInstance()
                )
            );
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Registered VanishVisibilitySystem");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] Failed to register VanishVisibilitySystem - vanished players may stay visible to clients with entity markers enabled: " + ex.getMessage());
        }
    }

    /**
     * Runs after setup; commands are registered here, then the LuckPerms and chat syncs run, and
     * kits are loaded last.
     */
    @Override
    protected void start() {
        registerCommands();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Commands registered");

        // Placeholders are registered only when PlaceholderAPIUtils reports the library as
        // available.
        if (PlaceholderAPIUtils.isAvailable()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] PlaceholderAPI detected, enabling placeholder support");
            new PlaceholderAPI().register();
        }

        // The config is written back only when the sync reports a change, so an unchanged config
        // file is not rewritten at each start.
        if (configManager.getGroupSystem().isSyncWithLuckPerms()) {
            if (configManager.getGroupSystem().syncGroupsWithLuckPerms()) {
                configManager.save(dataDirectory);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Groups synchronized with LuckPerms on startup");
            }
        }

        // Runs after the LuckPerms sync because it copies from the group system, which that sync
        // may have just updated.
        if (configManager.getChat().isSyncWithGroupSystem()) {
            if (configManager.getChat().syncChatGroupsWithGroupSystem(configManager.getGroupSystem())) {
                configManager.save(dataDirectory);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Chat groups synchronized with GroupSystem on startup");
            }
        }

        loadKits();
    }

    /**
     * Each command object is built first so its own getName can be checked against the disabled
     * list; it is registered only when enabled. A disabled command is never registered, so it does
     * not exist on the server at all.
     */
    private void registerCommands() {
        de.rennetia.essentialsplus.features.player.list.commands.CommandList cmdList = new de.rennetia.essentialsplus.features.player.list.commands.CommandList();
        if (isCommandEnabled(cmdList.getName())) {
            getCommandRegistry().registerCommand(cmdList);
        }

        // The plugin's own command is registered without the disabled check, so it cannot be
        // turned off through the config.
        getCommandRegistry().registerCommand(new de.rennetia.essentialsplus.features.essentialsplus.commands.CommandEssentialsPlus());

        de.rennetia.essentialsplus.features.server.rules.commands.CommandRules cmdRules = new de.rennetia.essentialsplus.features.server.rules.commands.CommandRules();
        if (isCommandEnabled(cmdRules.getName())) {
            getCommandRegistry().registerCommand(cmdRules);
        }

        de.rennetia.essentialsplus.features.player.near.commands.CommandNear cmdNear = new de.rennetia.essentialsplus.features.player.near.commands.CommandNear();
        if (isCommandEnabled(cmdNear.getName())) {
            getCommandRegistry().registerCommand(cmdNear);
        }

        de.rennetia.essentialsplus.features.communication.msg.commands.CommandMsg cmdMsg = new de.rennetia.essentialsplus.features.communication.msg.commands.CommandMsg();
        if (isCommandEnabled(cmdMsg.getName())) {
            getCommandRegistry().registerCommand(cmdMsg);
        }

        de.rennetia.essentialsplus.features.communication.msg.commands.CommandR cmdR = new de.rennetia.essentialsplus.features.communication.msg.commands.CommandR();
        if (isCommandEnabled(cmdR.getName())) {
            getCommandRegistry().registerCommand(cmdR);
        }

        de.rennetia.essentialsplus.features.communication.ignore.commands.CommandIgnore cmdIgnore = new de.rennetia.essentialsplus.features.communication.ignore.commands.CommandIgnore();
        if (isCommandEnabled(cmdIgnore.getName())) {
            getCommandRegistry().registerCommand(cmdIgnore);
        }

        de.rennetia.essentialsplus.features.communication.adminchat.commands.CommandAdminChat cmdAdminChat = new de.rennetia.essentialsplus.features.communication.adminchat.commands.CommandAdminChat();
        if (isCommandEnabled(cmdAdminChat.getName())) {
            getCommandRegistry().registerCommand(cmdAdminChat);
        }

        de.rennetia.essentialsplus.features.player.info.whois.commands.CommandWhois cmdWhois = new de.rennetia.essentialsplus.features.player.info.whois.commands.CommandWhois();
        if (isCommandEnabled(cmdWhois.getName())) {
            getCommandRegistry().registerCommand(cmdWhois);
        }

        de.rennetia.essentialsplus.features.player.info.playtime.commands.CommandPlaytime cmdPlaytime = new de.rennetia.essentialsplus.features.player.info.playtime.commands.CommandPlaytime();
        if (isCommandEnabled(cmdPlaytime.getName())) {
            getCommandRegistry().registerCommand(cmdPlaytime);
        }

        de.rennetia.essentialsplus.features.player.info.ipinfo.commands.CommandIpInfo cmdIpInfo = new de.rennetia.essentialsplus.features.player.info.ipinfo.commands.CommandIpInfo();
        if (isCommandEnabled(cmdIpInfo.getName())) {
            getCommandRegistry().registerCommand(cmdIpInfo);
        }

        de.rennetia.essentialsplus.features.player.info.seen.commands.CommandSeen cmdSeen = new de.rennetia.essentialsplus.features.player.info.seen.commands.CommandSeen();
        if (isCommandEnabled(cmdSeen.getName())) {
            getCommandRegistry().registerCommand(cmdSeen);
        }

        de.rennetia.essentialsplus.features.player.nick.commands.CommandNick cmdNick = new de.rennetia.essentialsplus.features.player.nick.commands.CommandNick();
        if (isCommandEnabled(cmdNick.getName())) {
            getCommandRegistry().registerCommand(cmdNick);
        }

        de.rennetia.essentialsplus.features.player.realname.CommandRealname cmdRealname = new de.rennetia.essentialsplus.features.player.realname.CommandRealname();
        if (isCommandEnabled(cmdRealname.getName())) {
            getCommandRegistry().registerCommand(cmdRealname);
        }

        // The home, warp and spawn commands read managers that setupEssentialsPlus built during
        // setup.
        de.rennetia.essentialsplus.features.player.home.commands.CommandHome cmdHome = new de.rennetia.essentialsplus.features.player.home.commands.CommandHome();
        if (isCommandEnabled(cmdHome.getName())) {
            getCommandRegistry().registerCommand(cmdHome);
        }

        de.rennetia.essentialsplus.features.player.home.commands.CommandSetHome cmdSetHome = new de.rennetia.essentialsplus.features.player.home.commands.CommandSetHome();
        if (isCommandEnabled(cmdSetHome.getName())) {
            getCommandRegistry().registerCommand(cmdSetHome);
        }

        de.rennetia.essentialsplus.features.player.home.commands.CommandHomes cmdHomes = new de.rennetia.essentialsplus.features.player.home.commands.CommandHomes();
        if (isCommandEnabled(cmdHomes.getName())) {
            getCommandRegistry().registerCommand(cmdHomes);
        }

        de.rennetia.essentialsplus.features.player.home.commands.CommandDelHome cmdDelHome = new de.rennetia.essentialsplus.features.player.home.commands.CommandDelHome();
        if (isCommandEnabled(cmdDelHome.getName())) {
            getCommandRegistry().registerCommand(cmdDelHome);
        }

        de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandWarp cmdWarp = new de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandWarp();
        if (isCommandEnabled(cmdWarp.getName())) {
            getCommandRegistry().registerCommand(cmdWarp);
        }

        de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandSetWarp cmdSetWarp = new de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandSetWarp();
        if (isCommandEnabled(cmdSetWarp.getName())) {
            getCommandRegistry().registerCommand(cmdSetWarp);
        }

        de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandWarps cmdWarps = new de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandWarps();
        if (isCommandEnabled(cmdWarps.getName())) {
            getCommandRegistry().registerCommand(cmdWarps);
        }

        de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandDelWarp cmdDelWarp = new de.rennetia.essentialsplus.features.teleportation.warp.commands.CommandDelWarp();
        if (isCommandEnabled(cmdDelWarp.getName())) {
            getCommandRegistry().registerCommand(cmdDelWarp);
        }

        // The kit commands are registered here, while kitsManager is filled only by loadKits at
        // the end of start.
        de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKit cmdKit = new de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKit();
        if (isCommandEnabled(cmdKit.getName())) {
            getCommandRegistry().registerCommand(cmdKit);
        }

        de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitCreate cmdKitCreate = new de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitCreate();
        if (isCommandEnabled(cmdKitCreate.getName())) {
            getCommandRegistry().registerCommand(cmdKitCreate);
        }

        de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitDelete cmdKitDelete = new de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitDelete();
        if (isCommandEnabled(cmdKitDelete.getName())) {
            getCommandRegistry().registerCommand(cmdKitDelete);
        }

        de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitList cmdKitList = new de.rennetia.essentialsplus.features.server.kits.kit.commands.CommandKitList();
        if (isCommandEnabled(cmdKitList.getName())) {
            getCommandRegistry().registerCommand(cmdKitList);
        }

        // Mute and temp ban commands pair with the chat and connect listeners registered in
        // registerListeners.
        de.rennetia.essentialsplus.features.communication.mute.commands.CommandMute cmdMute = new de.rennetia.essentialsplus.features.communication.mute.commands.CommandMute();
        if (isCommandEnabled(cmdMute.getName())) {
            getCommandRegistry().registerCommand(cmdMute);
        }

        de.rennetia.essentialsplus.features.communication.mute.commands.CommandUnMute cmdUnMute = new de.rennetia.essentialsplus.features.communication.mute.commands.CommandUnMute();
        if (isCommandEnabled(cmdUnMute.getName())) {
            getCommandRegistry().registerCommand(cmdUnMute);
        }

        de.rennetia.essentialsplus.features.moderation.kick.commands.CommandKick cmdKick = new de.rennetia.essentialsplus.features.moderation.kick.commands.CommandKick();
        if (isCommandEnabled(cmdKick.getName())) {
            getCommandRegistry().registerCommand(cmdKick);
        }

        de.rennetia.essentialsplus.features.moderation.tempban.commands.CommandTempBan cmdTempBan = new de.rennetia.essentialsplus.features.moderation.tempban.commands.CommandTempBan();
        if (isCommandEnabled(cmdTempBan.getName())) {
            getCommandRegistry().registerCommand(cmdTempBan);
        }

        de.rennetia.essentialsplus.features.moderation.tempban.commands.CommandUnTempBan cmdUnTempBan = new de.rennetia.essentialsplus.features.moderation.tempban.commands.CommandUnTempBan();
        if (isCommandEnabled(cmdUnTempBan.getName())) {
            getCommandRegistry().registerCommand(cmdUnTempBan);
        }

        de.rennetia.essentialsplus.features.moderation.ipban.commands.CommandIPBan cmdIPBan = new de.rennetia.essentialsplus.features.moderation.ipban.commands.CommandIPBan();
        if (isCommandEnabled(cmdIPBan.getName())) {
            getCommandRegistry().registerCommand(cmdIPBan);
        }

        de.rennetia.essentialsplus.features.moderation.ipban.commands.CommandUnIPBan cmdUnIPBan = new de.rennetia.essentialsplus.features.moderation.ipban.commands.CommandUnIPBan();
        if (isCommandEnabled(cmdUnIPBan.getName())) {
            getCommandRegistry().registerCommand(cmdUnIPBan);
        }

        de.rennetia.essentialsplus.features.communication.clearchat.commands.CommandClearChat cmdClearChat = new de.rennetia.essentialsplus.features.communication.clearchat.commands.CommandClearChat();
        if (isCommandEnabled(cmdClearChat.getName())) {
            getCommandRegistry().registerCommand(cmdClearChat);
        }

        // Request, accept and deny commands work with the shared TPAManager built during setup.
        de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpa cmdTpa = new de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpa();
        if (isCommandEnabled(cmdTpa.getName())) {
            getCommandRegistry().registerCommand(cmdTpa);
        }

        de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpahere cmdTpahere = new de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpahere();
        if (isCommandEnabled(cmdTpahere.getName())) {
            getCommandRegistry().registerCommand(cmdTpahere);
        }

        de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaHereAll cmdTpaHereAll = new de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaHereAll();
        if (isCommandEnabled(cmdTpaHereAll.getName())) {
            getCommandRegistry().registerCommand(cmdTpaHereAll);
        }

        de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaAccept cmdTpaAccept = new de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaAccept();
        if (isCommandEnabled(cmdTpaAccept.getName())) {
            getCommandRegistry().registerCommand(cmdTpaAccept);
        }

        de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaDeny cmdTpaDeny = new de.rennetia.essentialsplus.features.teleportation.tpa.commands.CommandTpaDeny();
        if (isCommandEnabled(cmdTpaDeny.getName())) {
            getCommandRegistry().registerCommand(cmdTpaDeny);
        }

        de.rennetia.essentialsplus.features.teleportation.top.commands.CommandTop cmdTop = new de.rennetia.essentialsplus.features.teleportation.top.commands.CommandTop();
        if (isCommandEnabled(cmdTop.getName())) {
            getCommandRegistry().registerCommand(cmdTop);
        }

        de.rennetia.essentialsplus.features.teleportation.bottom.commands.CommandBottom cmdBottom = new de.rennetia.essentialsplus.features.teleportation.bottom.commands.CommandBottom();
        if (isCommandEnabled(cmdBottom.getName())) {
            getCommandRegistry().registerCommand(cmdBottom);
        }

        de.rennetia.essentialsplus.features.player.status.vanish.commands.CommandVanish cmdVanish = new de.rennetia.essentialsplus.features.player.status.vanish.commands.CommandVanish();
        if (isCommandEnabled(cmdVanish.getName())) {
            getCommandRegistry().registerCommand(cmdVanish);
        }


        de.rennetia.essentialsplus.features.player.status.freeze.commands.CommandFreeze cmdFreeze = new de.rennetia.essentialsplus.features.player.status.freeze.commands.CommandFreeze();
        if (isCommandEnabled(cmdFreeze.getName())) {
            getCommandRegistry().registerCommand(cmdFreeze);
        }

        de.rennetia.essentialsplus.features.player.heal.commands.CommandHeal cmdHeal = new de.rennetia.essentialsplus.features.player.heal.commands.CommandHeal();
        if (isCommandEnabled(cmdHeal.getName())) {
            getCommandRegistry().registerCommand(cmdHeal);
        }


        de.rennetia.essentialsplus.features.player.inventory.clearinventory.commands.CommandClearInventory cmdClearInventory = new de.rennetia.essentialsplus.features.player.inventory.clearinventory.commands.CommandClearInventory();
        if (isCommandEnabled(cmdClearInventory.getName())) {
            getCommandRegistry().registerCommand(cmdClearInventory);
        }

        de.rennetia.essentialsplus.features.player.inventory.disposal.commands.CommandDisposal cmdDisposal = new de.rennetia.essentialsplus.features.player.inventory.disposal.commands.CommandDisposal();
        if (isCommandEnabled(cmdDisposal.getName())) {
            getCommandRegistry().registerCommand(cmdDisposal);
        }

        de.rennetia.essentialsplus.features.player.status.freecam.commands.CommandFreecam cmdFreecam = new de.rennetia.essentialsplus.features.player.status.freecam.commands.CommandFreecam();
        if (isCommandEnabled(cmdFreecam.getName())) {
            getCommandRegistry().registerCommand(cmdFreecam);
        }

        de.rennetia.essentialsplus.features.player.moonwalk.commands.CommandMoonwalk cmdMoonwalk = new de.rennetia.essentialsplus.features.player.moonwalk.commands.CommandMoonwalk();
        if (isCommandEnabled(cmdMoonwalk.getName())) {
            getCommandRegistry().registerCommand(cmdMoonwalk);
        }

        de.rennetia.essentialsplus.features.player.status.god.commands.CommandGod cmdGod = new de.rennetia.essentialsplus.features.player.status.god.commands.CommandGod();
        if (isCommandEnabled(cmdGod.getName())) {
            getCommandRegistry().registerCommand(cmdGod);
        }

        de.rennetia.essentialsplus.features.server.motd.commands.CommandMotd cmdMotd = new de.rennetia.essentialsplus.features.server.motd.commands.CommandMotd();
        if (isCommandEnabled(cmdMotd.getName())) {
            getCommandRegistry().registerCommand(cmdMotd);
        }

        de.rennetia.essentialsplus.features.server.discord.commands.CommandDiscord cmdDiscord = new de.rennetia.essentialsplus.features.server.discord.commands.CommandDiscord();
        if (isCommandEnabled(cmdDiscord.getName())) {
            getCommandRegistry().registerCommand(cmdDiscord);
        }

        de.rennetia.essentialsplus.features.communication.broadcast.commands.CommandBroadcast cmdBroadcast = new de.rennetia.essentialsplus.features.communication.broadcast.commands.CommandBroadcast();
        if (isCommandEnabled(cmdBroadcast.getName())) {
            getCommandRegistry().registerCommand(cmdBroadcast);
        }

        de.rennetia.essentialsplus.features.communication.announce.commands.CommandAnnounce cmdAnnounce = new de.rennetia.essentialsplus.features.communication.announce.commands.CommandAnnounce();
        if (isCommandEnabled(cmdAnnounce.getName())) {
            getCommandRegistry().registerCommand(cmdAnnounce);
        }

        de.rennetia.essentialsplus.features.teleportation.back.commands.CommandBack cmdBack = new de.rennetia.essentialsplus.features.teleportation.back.commands.CommandBack();
        if (isCommandEnabled(cmdBack.getName())) {
            getCommandRegistry().registerCommand(cmdBack);
        }

        de.rennetia.essentialsplus.features.teleportation.jumpto.commands.CommandJumpTo cmdJumpTo = new de.rennetia.essentialsplus.features.teleportation.jumpto.commands.CommandJumpTo();
        if (isCommandEnabled(cmdJumpTo.getName())) {
            getCommandRegistry().registerCommand(cmdJumpTo);
        }

        de.rennetia.essentialsplus.features.teleportation.thru.commands.CommandThru cmdThru = new de.rennetia.essentialsplus.features.teleportation.thru.commands.CommandThru();
        if (isCommandEnabled(cmdThru.getName())) {
            getCommandRegistry().registerCommand(cmdThru);
        }

        de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandSpawn cmdSpawn = new de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandSpawn();
        if (isCommandEnabled(cmdSpawn.getName())) {
            getCommandRegistry().registerCommand(cmdSpawn);
        }

        de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandSetSpawn cmdSetSpawn = new de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandSetSpawn();
        if (isCommandEnabled(cmdSetSpawn.getName())) {
            getCommandRegistry().registerCommand(cmdSetSpawn);
        }

        de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandDelSpawn cmdDelSpawn = new de.rennetia.essentialsplus.features.teleportation.spawn.commands.CommandDelSpawn();
        if (isCommandEnabled(cmdDelSpawn.getName())) {
            getCommandRegistry().registerCommand(cmdDelSpawn);
        }

        de.rennetia.essentialsplus.features.teleportation.rtp.commands.CommandRtp cmdRtp = new de.rennetia.essentialsplus.features.teleportation.rtp.commands.CommandRtp();
        if (isCommandEnabled(cmdRtp.getName())) {
            getCommandRegistry().registerCommand(cmdRtp);
        }

        de.rennetia.essentialsplus.features.player.inventory.repair.commands.CommandRepair cmdRepair = new de.rennetia.essentialsplus.features.player.inventory.repair.commands.CommandRepair();
        if (isCommandEnabled(cmdRepair.getName())) {
            getCommandRegistry().registerCommand(cmdRepair);
        }

        de.rennetia.essentialsplus.features.player.status.fly.commands.CommandFly cmdFly = new de.rennetia.essentialsplus.features.player.status.fly.commands.CommandFly();
        if (isCommandEnabled(cmdFly.getName())) {
            getCommandRegistry().registerCommand(cmdFly);
        }

        de.rennetia.essentialsplus.features.player.status.flyspeed.commands.CommandFlySpeed cmdFlySpeed = new de.rennetia.essentialsplus.features.player.status.flyspeed.commands.CommandFlySpeed();
        if (isCommandEnabled(cmdFlySpeed.getName())) {
            getCommandRegistry().registerCommand(cmdFlySpeed);
        }

        de.rennetia.essentialsplus.features.player.inventory.more.commands.CommandMore cmdMore = new de.rennetia.essentialsplus.features.player.inventory.more.commands.CommandMore();
        if (isCommandEnabled(cmdMore.getName())) {
            getCommandRegistry().registerCommand(cmdMore);
        }

        // Money and pay exist only while the economy config is enabled; both must also pass the
        // disabled-commands check.
        if (configManager.getEconomy().isEnabled()) {
            de.rennetia.essentialsplus.features.economy.money.commands.CommandMoney cmdMoney = new de.rennetia.essentialsplus.features.economy.money.commands.CommandMoney();
            if (isCommandEnabled(cmdMoney.getName())) {
                getCommandRegistry().registerCommand(cmdMoney);
            }

            de.rennetia.essentialsplus.features.economy.money.commands.CommandPay cmdPay = new de.rennetia.essentialsplus.features.economy.money.commands.CommandPay();
            if (isCommandEnabled(cmdPay.getName())) {
                getCommandRegistry().registerCommand(cmdPay);
            }
        }

        // The admin shop command is not wrapped in the economy flag, so it is registered whenever
        // its name is not disabled.
        de.rennetia.essentialsplus.features.economy.adminshop.commands.CommandAdminShop cmdAdminShop = new de.rennetia.essentialsplus.features.economy.adminshop.commands.CommandAdminShop();
        if (isCommandEnabled(cmdAdminShop.getName())) {
            getCommandRegistry().registerCommand(cmdAdminShop);
        }

        // The economy provider is handed to VaultUnlocked only when that library is present and
        // the economy is enabled.
        if (de.rennetia.essentialsplus.common.api.VaultUnlockedUtil.isAvailable() && configManager.getEconomy().isEnabled()) {
            enableVaultUnlockedIntegration();
        }

        // Registered even when mailManager was not loaded, unless /mail itself is disabled; both
        // checks use the same name lookup.
        de.rennetia.essentialsplus.features.communication.mail.commands.CommandMail cmdMail = new de.rennetia.essentialsplus.features.communication.mail.commands.CommandMail();
        if (isCommandEnabled(cmdMail.getName())) {
            getCommandRegistry().registerCommand(cmdMail);
        }

        de.rennetia.essentialsplus.features.communication.socialspy.commands.CommandSocialSpy cmdSocialSpy = new de.rennetia.essentialsplus.features.communication.socialspy.commands.CommandSocialSpy();
        if (isCommandEnabled(cmdSocialSpy.getName())) {
            getCommandRegistry().registerCommand(cmdSocialSpy);
        }

        // Registered only when the AFK feature is enabled and the command name is not disabled.
        de.rennetia.essentialsplus.features.player.afk.commands.CommandAfk cmdAfk = new de.rennetia.essentialsplus.features.player.afk.commands.CommandAfk();
        if (configManager.getAfkConfig().isEnabled() && isCommandEnabled(cmdAfk.getName())) {
            getCommandRegistry().registerCommand(cmdAfk);
        }

        de.rennetia.essentialsplus.features.server.worldborder.commands.CommandWorldBorder cmdWorldBorder = new de.rennetia.essentialsplus.features.server.worldborder.commands.CommandWorldBorder();
        if (isCommandEnabled(cmdWorldBorder.getName())) {
            getCommandRegistry().registerCommand(cmdWorldBorder);
        }

        // Custom commands load after all built-in ones; the null check covers a setup that did not
        // get as far as building the manager.
        if (customCommandManager != null) {
            customCommandManager.loadCustomCommands();
        }
    }

    /**
     * Wires handlers to server events and to entity store events; several events receive more than
     * one handler, such as PlayerDisconnectEvent, which gets up to four handlers here.
     */
    private void registerListeners() {
        // AFK handlers are attached only when AFK is enabled, matching the check that gates the
        // /afk command.
        if (configManager.getAfkConfig().isEnabled()) {
            AFKListener afkListener = new AFKListener();
            getEventRegistry().registerGlobal(PlayerMoveEvent.class, afkListener::onPlayerMove);
            getEventRegistry().registerGlobal(PlayerChatEvent.class, afkListener::onPlayerChat);
            getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, afkListener::onPlayerQuit);
        }

        // A new WorldBorderListener is made for each move event, around the manager that setup
        // stored at registration time.
        getEventRegistry().registerGlobal(PlayerMoveEvent.class, e -> new WorldBorderListener(worldBorderManager).onPlayerMove(e));

        // Temp ban and IP ban checks listen on the setup-connect event, which comes before the
        // ordinary connect event.
        getEventRegistry().registerGlobal(PlayerSetupConnectEvent.class, EventListenerTempBan::onPlayerConnect);

        getEventRegistry().registerGlobal(PlayerSetupConnectEvent.class, de.rennetia.essentialsplus.features.moderation.ipban.EventListenerIPBan::onPlayerConnect);

        // JoinListener.onPlayerConnect is attached to both the connect and the ready events.
        getEventRegistry().registerGlobal(PlayerConnectEvent.class, de.rennetia.essentialsplus.listeners.JoinListener::onPlayerConnect);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, de.rennetia.essentialsplus.listeners.JoinListener::onPlayerConnect);

        getEventRegistry().registerGlobal(PlayerChatEvent.class, EventListenerMute::onChat);

        de.rennetia.essentialsplus.features.player.status.vanish.VanishEventHandler vanishEventHandler = new de.rennetia.essentialsplus.features.player.status.vanish.VanishEventHandler();
        // The vanish handler uses an instance method on leave and a static method on ready.
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, vanishEventHandler::onPlayerLeave);
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, de.rennetia.essentialsplus.features.player.status.vanish.VanishEventHandler::onPlayerReady);

        de.rennetia.essentialsplus.features.player.status.freeze.FreezeEventHandler freezeEventHandler = new de.rennetia.essentialsplus.features.player.status.freeze.FreezeEventHandler();
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, freezeEventHandler::onPlayerJoin);

        // World changes are handled on player ready for entering and on drain for leaving.
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, de.rennetia.essentialsplus.listeners.WorldChangeEventHandler::onPlayerAddedToWorld);
        getEventRegistry().registerGlobal(DrainPlayerFromWorldEvent.class, de.rennetia.essentialsplus.listeners.WorldChangeEventHandler::onPlayerRemoveFromWorld);

        // These handlers hide the server's own join and leave broadcasts and run the session,
        // chat, teleport, move and death logic below.
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerConnect);
        getEventRegistry().registerGlobal(RemovedPlayerFromWorldEvent.class, this::onPlayerRemoveFromWorld);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerQuit);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);

        getEventRegistry().registerGlobal(PlayerChatEvent.class, this::onPlayerChat);
        getEventRegistry().registerGlobal(PlayerTeleportEvent.class, this::onPlayerTeleport);
        getEventRegistry().registerGlobal(PlayerMoveEvent.class, this::onPlayerMove);
        getEventRegistry().registerGlobal(PlayerDeathEvent.class, this::onPlayerDeath);

        // These listeners register with the entity store registry rather than the event registry.
        de.rennetia.essentialsplus.protection.ProtectionListener protectionListener = new de.rennetia.essentialsplus.protection.ProtectionListener();
        protectionListener.eventRegister(EntityStore.REGISTRY);

        new de.rennetia.essentialsplus.features.player.status.fly.FallDamageListener().eventRegister(EntityStore.REGISTRY);

        de.rennetia.essentialsplus.features.teleportation.back.PlayerDeathListener playerDeathListener = new de.rennetia.essentialsplus.features.teleportation.back.PlayerDeathListener();
        playerDeathListener.eventRegister(EntityStore.REGISTRY);

        de.rennetia.essentialsplus.features.teleportation.spawn.PlayerRespawnListener playerRespawnListener = new de.rennetia.essentialsplus.features.teleportation.spawn.PlayerRespawnListener();
        playerRespawnListener.eventRegister(EntityStore.REGISTRY);
    }

    /**
     * Cancels every active warmup that does not allow movement as soon as the player moves, then
     * tells the player whether a teleport or a command was cancelled. Warmups that allow movement
     * are left running. Any exception is caught and logged so a failure cannot escape into the
     * event system.
     */
    private void onPlayerMove(@Nonnull PlayerMoveEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerMove] [" + playerName + "] PlayerMoveEvent START");
            LOGGER.at(DebugLogger.getTraceLevel()).log("[" + playerName + "] [EssentialsPlus.onPlayerMove] Movement: " + e.getFromPosition() + " -> " + e.getToPosition());

            // The cheap check comes first, so the warmup map is fetched only for players with an
            // active warmup.
            if (de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager.hasAnyActiveWarmup(e.getPlayerRef().getUuid())) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerMove] [" + playerName + "] Has active warmup");
                Map<String, de.rennetia.essentialsplus.common.interceptions.CommandWarmup> warmup = de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager.getWarmups(e.getPlayerRef().getUuid());
                if (!warmup.isEmpty()) {
                    for (de.rennetia.essentialsplus.common.interceptions.CommandWarmup cw : warmup.values()) {
                        LOGGER.at(Level.FINEST).log("[EssentialsPlus] [EssentialsPlus.onPlayerMove] [" + playerName + "] Warmup: " + cw.getCommandName() + " - MovementAllowed: " + cw.isWarmupMovementAllowed());
                        if (!cw.isWarmupMovementAllowed()) {
                            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerMove] [" + playerName + "] Cancelling warmup: " + cw.getCommandName());
                            de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager.removeWarmup(e.getPlayerRef().getUuid(), cw.getCommandName());
                            // The warmup's teleport flag picks which of two translated cancel
                            // messages the player gets.
                            if (cw.isTeleport()) {
                                MessageUtils.sendTranslated(e.getPlayerRef(), "essentialsplus.commandinterception.warmup.teleport.cancelled");
                            } else {
                                MessageUtils.sendTranslated(e.getPlayerRef(), "essentialsplus.commandinterception.warmup.commands.cancelled");
                            }
                        }
                    }
                }
            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerMove] [" + playerName + "] PlayerMoveEvent END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [EssentialsPlus.onPlayerMove] EXCEPTION in test(PlayerMoveEvent): " + ex.getMessage());
        }
    }

    /**
     * Records the origin and destination of every teleport in BackManager under the event's
     * teleport type, so /back can return the player; exceptions are logged and the event carries
     * on.
     */
    private void onPlayerTeleport(@Nonnull PlayerTeleportEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerTeleport] [" + playerName + "] onPlayerTeleport START");
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerTeleport] [" + playerName + "] Teleport: " + e.getFromWorld().getName() + " -> " + e.getToWorld().getName());

            backManager.saveLastLocation(
                    e.getPlayerRef().getUuid(),

                    e.getTeleportType(),
                    e.getFromWorld(),
                    e.getFromPosition(),
                    e.getFromVelocity(),
                    e.getToWorld(),
                    e.getToPosition(),
                    e.getToVelocity()
            );
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerTeleport] [" + playerName + "] onPlayerTeleport END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [EssentialsPlus.onPlayerTeleport] EXCEPTION in onPlayerTeleport: " + ex.getMessage());
        }
    }

    /**
     * Stores the death spot as a DEATH back location with a zero rotation and no destination, so
     * /back after death returns to where the player died.
     */
    private void onPlayerDeath(@Nonnull PlayerDeathEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EssentialsPlus.onPlayerDeath] [" + playerName + "] onPlayerDeath START");
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [EssentialsPlus.onPlayerDeath] [" + playerName + "] Death position: " + e.getDeathPosition());

            backManager.saveLastLocation(
                    e.getPlayerRef().getUuid(),

                    BackManager.BackLocationType.DEATH,
                    e.getWorld(),
                    e.getDeathPosition(),
                    new com.hypixel.hytale.math.vector.Rotation3f(0, 0, 0),
                    null,
                    null,
                    null
            );
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [EssentialsPlus.onPlayerDeath] [" + playerName + "] onPlayerDeath END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [EssentialsPlus.onPlayerDeath] EXCEPTION in onPlayerDeath: " + ex.getMessage());
        }
    }

    /**
     * When the join and quit feature is enabled, broadcasts the configured quit message with
     * {player} replaced by the player's display name; for example "{player} left" with the
     * nickname "Builder" becomes "Builder left". A blank message returns early and nothing is
     * sent.
     */
    private void onPlayerQuit(@Nonnull PlayerDisconnectEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerQuit(PlayerDisconnectEvent) START");
            ConfigManager.JoinAndQuitConfig config = configManager.getJoinAndQuit();

            if (config.isEnabled()) {
                if (config.getQuitMessage().isBlank()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Quit message is blank, skipping");
                    return;
                }

                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Broadcasting quit message");
                // The display name comes from NickManager, which is given the username to use when
                // needed.
                String displayName = de.rennetia.essentialsplus.features.player.nick.NickManager.getInstance().getDisplayName(e.getPlayerRef().getUuid(), e.getPlayerRef().getUsername());
                String message = config.getQuitMessage().replace("{player}", displayName);
                // The message is parsed for color codes, then sent to every player in the
                // universe.
                Universe.get().sendMessage(ColoredTextParser.parseToMessage(message));
            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerQuit(PlayerDisconnectEvent) END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in onPlayerQuit(PlayerDisconnectEvent): " + ex.getMessage());
        }
    }

    /**
     * Ends the user's session and saves that user at once, then drops the player from the position
     * tracker. The world border cleanup is placed after the try block, so it runs even when the
     * earlier steps throw.
     */
    private void onPlayerDisconnect(@Nonnull PlayerDisconnectEvent e) {
        String playerName = e.getPlayerRef().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerDisconnect START");
            // getUserIfExists means a player with no loaded user record is skipped rather than
            // created here.
            de.rennetia.essentialsplus.common.user.User user = userManager.getUserIfExists(e.getPlayerRef().getUuid());
            if (user != null) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Ending session and saving user data");
                user.endSession();
                userManager.saveUser(user);
            }

            if (positionTracker != null) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Removing from position tracker");
                positionTracker.removePlayer(e.getPlayerRef().getUuid());
            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerDisconnect END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in onPlayerDisconnect: " + ex.getMessage());
        }

        if (worldBorderManager != null) {
            worldBorderManager.cleanup(e.getPlayerRef().getUuid());
        }
    }

    /**
     * While the custom join and quit feature is enabled, the server's default join message is
     * cleared and its broadcast turned off, so players do not see two join messages.
     */
    private void onPlayerConnect(@Nonnull AddPlayerToWorldEvent e) {
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] onPlayerConnect(AddPlayerToWorldEvent) START");
            ConfigManager.JoinAndQuitConfig config = configManager.getJoinAndQuit();

            if (config.isEnabled()) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] Disabling default join message broadcast");
                e.setJoinMessage(null);
                e.setBroadcastJoinMessage(false);
            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] onPlayerConnect(AddPlayerToWorldEvent) END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in onPlayerConnect(AddPlayerToWorldEvent): " + ex.getMessage());
        }
    }

    /**
     * The leave counterpart of onPlayerConnect: it clears the default leave message and broadcast
     * under the same config flag.
     */
    private void onPlayerRemoveFromWorld(@Nonnull RemovedPlayerFromWorldEvent e) {
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] onPlayerRemoveFromWorld(RemovedPlayerFromWorldEvent) START");
            ConfigManager.JoinAndQuitConfig config = configManager.getJoinAndQuit();

            if (config.isEnabled()) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] Disabling default leave message broadcast");
                e.setLeaveMessage(null);
                e.setBroadcastLeaveMessage(false);
            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] onPlayerRemoveFromWorld(RemovedPlayerFromWorldEvent) END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in onPlayerRemoveFromWorld(RemovedPlayerFromWorldEvent): " + ex.getMessage());
        }
    }

    /**
     * Logs the sender and content, then hands the event to ChatListener; exceptions are logged and
     * swallowed.
     */
    private void onPlayerChat(@Nonnull PlayerChatEvent e) {
        String playerName = e.getSender().getUsername();
        try {
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerChat START");
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] Message: " + e.getContent());
            de.rennetia.essentialsplus.listeners.ChatListener.handlePlayerChat(e);
            LOGGER.at(DebugLogger.getDebugLevel()).log("[DEBUG] [" + playerName + "] onPlayerChat END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] EXCEPTION in onPlayerChat: " + ex.getMessage());
        }
    }

    /**
     * Stops the two background tasks first so neither runs against managers that are being saved.
     * Each executor gets up to five seconds to finish before shutdownNow interrupts it, and an
     * interrupt while waiting also forces shutdownNow.
     */
    @Override
    protected void shutdown() {

        // cancel(false) lets a check that is already running finish, and prevents any further
        // runs.
        if (task != null) {
            task.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }

        if (updateTask != null) {
            updateTask.cancel(false);
        }
        if (updateScheduler != null) {
            updateScheduler.shutdown();
            try {
                if (!updateScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    updateScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                updateScheduler.shutdownNow();
            }
        }

        // AFK state is shut down only when the AFK feature was enabled, matching the condition
        // used during setup.
        if (configManager.getAfkConfig().isEnabled()) {
            AFKManager.getInstance().shutdown();
        }

        // The server stops with players online: end their sessions, which shutdownEssentialsPlus then saves
        for (com.hypixel.hytale.server.core.universe.PlayerRef playerRef : Universe.get().getPlayers()) {
            de.rennetia.essentialsplus.common.user.User user = userManager.getUserIfExists(playerRef.getUuid());
            if (user != null) {
                user.endSession();
            }
        }

        // Saves and tears down all managers after the sessions above have been ended.
        shutdownEssentialsPlus();
    }

    /**
     * Runs checkPosition once a second on its own thread, starting at once; the future is kept so
     * shutdown can cancel it.
     */
    private void startPositionTracker() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        task = scheduler.scheduleAtFixedRate(this::checkPosition, 0, 1, TimeUnit.SECONDS);
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Position Tracker started");
    }

    /**
     * Runs on the scheduler thread, so the actual check is passed to a world's thread with
     * execute. Only one world is checked: the first one the worlds map yields. The try block
     * matters because scheduleAtFixedRate stops all later runs once a run throws.
     */
    private void checkPosition() {
        try {
            if (positionTracker != null) {
                Universe.get().getWorlds().values().stream().findFirst().ifPresent(world -> {
                    world.execute(() -> {
                        positionTracker.checkAllPlayers(world.getEntityStore().getStore());
                    });
                });
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error checking player positions: " + e.getMessage());
        }
    }

    /**
     * Checks for updates at once and then every 24 hours; exceptions are caught inside the task,
     * because one that escaped would stop every later run.
     */
    private void startUpdateChecker() {
        updateScheduler = Executors.newSingleThreadScheduledExecutor();
        updateTask = updateScheduler.scheduleAtFixedRate(() -> {
            try {
                updateChecker.checkForUpdates();
            } catch (Exception e) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error checking for updates: " + e.getMessage());
            }
        }, 0, 24, TimeUnit.HOURS);
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Update Checker started (checking every 24 hours)");
    }

    /**
     * Connects to VaultUnlocked by reflection: it loads the services manager class by name, gets
     * its instance from the static get method, builds the provider with its no-argument
     * constructor, and registers it through the economy method. Any missing class or method throws
     * an exception that the catch logs, and startup continues without the integration.
     */
    private void enableVaultUnlockedIntegration() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] VaultUnlocked detected, enabling economy integration");
        try {
            Class<?> servicesManagerClass = Class.forName("net.cfh.vault.VaultUnlockedServicesManager");
            Object services = servicesManagerClass.getMethod("get").invoke(null);
            Class<?> providerClass = Class.forName("de.rennetia.essentialsplus.common.api.VaultUnlockedEconomyProvider");
            Object provider = providerClass.getDeclaredConstructor().newInstance();
            // The economy method is looked up by its Economy parameter type, so that interface
            // must be loadable when this runs.
            servicesManagerClass.getMethod("economy", Class.forName("net.milkbowl.vault2.economy.Economy")).invoke(services, provider);
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Error loading economy balances: " + e.getMessage());
        }
    }
}
