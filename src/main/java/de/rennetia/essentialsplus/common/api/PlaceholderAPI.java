/*
 * Answers placeholder requests from the PlaceholderAPI library for this plugin.
 * onPlaceholderRequest matches the params key against fixed strings in a set order and hands each
 * match to a private getter. Player keys read per-player data through the static managers on
 * EssentialsPlus or through singleton managers. Server keys count across online players or across
 * everything a manager holds. Null input and unknown keys both yield null. The two static format
 * objects are shared by every request, and the date formatter is only used inside a synchronized
 * block.
 */
package de.rennetia.essentialsplus.common.api;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.IgnoredPlayer;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public class PlaceholderAPI extends PlaceholderExpansion {

    /**
     * Groups thousands and always prints two decimals, e.g. 1234.5 becomes "1,234.50" (separators
     * follow the default locale).
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Day.month.year hour:minute. SimpleDateFormat keeps mutable state, so callers lock on this
     * instance before formatting.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Override
    public String getIdentifier() {
        // Identifier under which the placeholder library routes requests to this expansion.
        return "EssentialsPlus";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        // Reports the plugin's current config version constant rather than a hard-coded string.
        return ConfigManager.CURRENT_VERSION.toString();
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(PlayerRef playerRef, String params) {
        // Gives the same null that an unmatched key gets at the end, so missing input is treated
        // as an unresolved placeholder.
        if (playerRef == null || params == null) return null;

        // Player-centric placeholders
        if (params.equals("player_balance")) {
            return getPlayerBalance(playerRef);
        }
        if (params.equals("player_balance_formatted")) {
            return getPlayerBalanceFormatted(playerRef);
        }
        if (params.equals("player_first_join")) {
            return getPlayerFirstJoin(playerRef);
        }
        if (params.equals("player_last_join")) {
            return getPlayerLastJoin(playerRef);
        }
        if (params.equals("player_playtime")) {
            return getPlayerPlaytime(playerRef);
        }
        if (params.equals("player_session_time")) {
            return getPlayerSessionTime(playerRef);
        }
        if (params.equals("player_homes_count")) {
            return getPlayerHomesCount(playerRef);
        }
        if (params.equals("player_homes_max")) {
            return getPlayerHomesMax(playerRef);
        }
        // Player homes details: player_homes_<index>
        // player_homes_<index>_world, player_homes_<index>_x etc.
        if (params.startsWith("player_homes_")) {
            // This prefix branch must stay after the exact "player_homes_count" and
            // "player_homes_max" checks. If it came first, those keys would reach the detail
            // parser, fail to parse "count" or "max" as a number, and return null.
            return handleHomeDetailPlaceholder(playerRef, params);
        }
        if (params.equals("player_is_muted")) {
            return getPlayerIsMuted(playerRef);
        }
        if (params.equals("player_is_frozen")) {
            return getPlayerIsFrozen(playerRef);
        }
        if (params.equals("player_is_vanished")) {
            return getPlayerIsVanished(playerRef);
        }
        if (params.equals("player_is_flying")) {
            return getPlayerIsFlying(playerRef);
        }
        if (params.equals("player_is_afk")) {
            return getPlayerIsAFK(playerRef);
        }
        if (params.equals("player_afk_tag")) {
            return getPlayerAFKTag(playerRef);
        }
        if (params.equals("player_afk_time")) {
            return getPlayerAFKTime(playerRef);
        }
        if (params.equals("player_ip")) {
            return getPlayerIP(playerRef);
        }
        if (params.equals("player_nickname")) {
            return getPlayerNickname(playerRef);
        }
        if (params.equals("player_nickname_plain")) {
            return getPlayerNicknamePlain(playerRef);
        }
        if (params.equals("player_realname")) {
            return getPlayerRealname(playerRef);
        }
        if (params.equals("player_displayname")) {
            return getPlayerDisplayname(playerRef);
        }
        if (params.equals("player_mail_unread_count")) {
            return getPlayerMailUnreadCount(playerRef);
        }
        if (params.equals("player_mail_total_count")) {
            return getPlayerMailTotalCount(playerRef);
        }
        if (params.equals("player_mail_inbox_count")) {
            return getPlayerMailInboxCount(playerRef);
        }
        if (params.equals("player_mail_sent_count")) {
            return getPlayerMailSentCount(playerRef);
        }
        if (params.equals("player_ignore_count")) {
            return getPlayerIgnoreCount(playerRef);
        }
        if (params.equals("player_ignore_list")) {
            return getPlayerIgnoreList(playerRef);
        }

        // Server-centric placeholders
        if (params.equals("server_homes_total")) {
            return getServerHomesTotal();
        }
        if (params.equals("server_afk_total")) {
            return getServerAFKTotal();
        }
        if (params.equals("server_afk_percentage")) {
            return getServerAFKPercentage();
        }
        if (params.equals("server_warps_total")) {
            return getServerWarpsTotal();
        }
        if (params.equals("server_kits_total")) {
            return getServerKitsTotal();
        }
        if (params.equals("server_players_total")) {
            return getServerPlayersTotal();
        }

        // No key matched, so the library is told this placeholder is unknown.
        return null;
    }

    // Player-centric placeholder methods

    private String getPlayerBalance(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        // A player without a loaded User record shows a zero balance instead of failing.
        if (user == null) return "0.00";
        return String.valueOf(user.getBalance());
    }

    private String getPlayerBalanceFormatted(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "0.00 $";
        // Same format as DECIMAL_FORMAT plus a dollar suffix, e.g. 1234.5 gives "1,234.50 $".
        return DECIMAL_FORMAT.format(user.getBalance()) + " $";
    }

    private String getPlayerFirstJoin(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "Unknown";
        // Locks the shared formatter so concurrent requests cannot corrupt its internal calendar
        // state.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(user.getFirstJoinTimestamp()));
        }
    }

    private String getPlayerLastJoin(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "Unknown";
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(user.getLastJoinTimestamp()));
        }
    }

    private String getPlayerPlaytime(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "0s";
        // Passes the stored total playtime straight to TimeUtil for human-readable formatting.
        return TimeUtil.formatTime(user.getTotalPlaytime());
    }

    private String getPlayerSessionTime(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        // Without a recorded session start there is no running session to measure, so "0s" is
        // returned.
        if (user == null || user.getCurrentSessionStart() == null) return "0s";

        // Elapsed milliseconds since the session began, e.g. a start 90,000 ms ago passes 90000 to
        // the formatter.
        long sessionDuration = System.currentTimeMillis() - user.getCurrentSessionStart();
        return TimeUtil.formatTime(sessionDuration);
    }

    private String getPlayerHomesCount(PlayerRef playerRef) {
        HomesManager homesManager = EssentialsPlus.getHomesManager();
        if (homesManager == null) return "0";

        // The count is the size of the list the homes manager returns for this UUID.
        List<Home> homes = homesManager.getHomesByPlayer(playerRef.getUuid());
        return String.valueOf(homes.size());
    }

    private String getPlayerHomesMax(PlayerRef playerRef) {
        int maxHomes = getMaxHomesForPlayer(playerRef);
        // -1 is the sentinel getMaxHomesForPlayer uses for the infinite-limit permission.
        if (maxHomes == -1) {
            return "unlimited";
        }
        return String.valueOf(maxHomes);
    }

    /**
     * Handle home detail placeholders like:
     * - player_homes_1 (name)
     * - player_homes_1_world
     * - player_homes_1_x
     * - player_homes_1_y
     * - player_homes_1_z
     */
    private String handleHomeDetailPlaceholder(PlayerRef playerRef, String params) {
        // Parse: player_homes_<index>_<field>
        String[] parts = params.split("_");
        // Splitting on underscores traces like this: "player_homes_2_world" gives four parts and
        // "player_homes_2" gives three. A bare "player_homes_" gives only two parts, because
        // trailing empty strings are dropped, and lands here.
        if (parts.length < 3) return null;

        try {
            // Keys are 1-based, so "player_homes_1" maps to list index 0. A non-numeric segment
            // such as "abc" throws and is caught below.
            int homeIndex = Integer.parseInt(parts[2]) - 1; // 1-based to 0-based

            HomesManager homesManager = EssentialsPlus.getHomesManager();
            if (homesManager == null) return null;

            List<Home> homes = homesManager.getHomesByPlayer(playerRef.getUuid());
            // Rejects "player_homes_0" (index -1) and any index past the player's home count.
            if (homeIndex < 0 || homeIndex >= homes.size()) return null;

            Home home = homes.get(homeIndex);

            // Three parts means no field was given, so the home's name is returned.
            if (parts.length == 3) {
                // Just name: player_homes_1
                return home.getName();
            }

            // Only single-word fields are recognised. Keys with more segments fall through to the
            // final null.
            if (parts.length == 4) {
                String field = parts[3];
                Vector3d position = home.getPosition();
                return switch (field) {
                    case "world" -> home.getWorld().toString();
                    // Coordinates are printed with two decimals in the default locale, e.g. 12.3
                    // gives "12.30".
                    case "x" -> String.format("%.2f", position.x);
                    case "y" -> String.format("%.2f", position.y);
                    case "z" -> String.format("%.2f", position.z);
                    default -> null;
                };
            }

        } catch (NumberFormatException e) {
            return null;
        }

        return null;
    }

    /**
     * Gets the maximum number of homes a player can set based on their permissions.
     * Walks from highest number down to 1 and returns the first match found.
     * @return -1 for unlimited, or the highest limit from permissions
     */
    private int getMaxHomesForPlayer(PlayerRef playerRef) {
        // Check for infinite permission first
        if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.sethome.limit.infinite")) {
            // The infinite permission wins over any numbered limit.
            return -1; // Unlimited
        }

        // Walk from highest to lowest to find the highest limit permission
        int maxLimit = 1; // Default: 1 home
        // Scanning from 100 downward means the first permission found is the highest one held. A
        // player with both limit.3 and limit.5 gets 5, and a player with none keeps the default of
        // 1. Numbers above 100 are never checked, and the worst case is 101 permission lookups.
        for (int i = 100; i >= 1; i--) {
            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.sethome.limit." + i)) {
                maxLimit = i;
                break;
            }
        }

        return maxLimit;
    }

    private String getPlayerIsMuted(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "false";
        return String.valueOf(user.isMuted());
    }

    private String getPlayerIsFrozen(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) return "false";
        return String.valueOf(user.isFrozen());
    }

    private String getPlayerIsVanished(PlayerRef playerRef) {
        VanishManager vanishManager = VanishManager.getInstance();
        // Vanish state comes from the VanishManager singleton, keyed by the PlayerRef itself.
        return String.valueOf(vanishManager.isVanished(playerRef));
    }

    private String getPlayerIsFlying(PlayerRef playerRef) {
        try {
            Ref<EntityStore> ref = playerRef.getReference();
            // A missing or invalid entity reference, e.g. for a player not currently spawned, is
            // reported as not flying.
            if (ref == null || !ref.isValid()) {
                return "false";
            }
            Store<EntityStore> store = ref.getStore();
            World world = store.getExternalData().getWorld();
            if (world == null) {
                return "false";
            }

            // Flying is read from the entity's movement-states component in the store the
            // reference belongs to.
            MovementStatesComponent movementStatesComponent = store.getComponent(ref, MovementStatesComponent.getComponentType());
            if (movementStatesComponent == null) {
                return "false";
            }

            MovementStates movementStates = movementStatesComponent.getMovementStates();
            return String.valueOf(movementStates.flying);
        } catch (Exception e) {
            // Any failure while reading entity state is reported as not flying, so placeholder
            // text never breaks.
            return "false";
        }
    }

    private String getPlayerIsAFK(PlayerRef playerRef) {
        AFKManager afkManager = AFKManager.getInstance();
        return String.valueOf(afkManager.isAFK(playerRef));
    }

    private String getPlayerAFKTag(PlayerRef playerRef) {
        AFKManager afkManager = AFKManager.getInstance();
        if (afkManager.isAFK(playerRef)) {
            // Returns an empty string for non-AFK players so the tag can be embedded in text
            // without leaving stray output.
            return "[AFK]";
        }
        return "";
    }

    private String getPlayerAFKTime(PlayerRef playerRef) {
        AFKManager afkManager = AFKManager.getInstance();
        if (!afkManager.isAFK(playerRef)) {
            // Answers without querying the AFK duration when the player is not AFK.
            return "0s";
        }

        // The AFK duration is looked up by UUID, unlike isAFK, which takes the PlayerRef.
        long afkTimeMillis = afkManager.getAFKTime(playerRef.getUuid());
        return TimeUtil.formatTime(afkTimeMillis);
    }

    // Server-centric placeholder methods

    private String getServerAFKTotal() {
        AFKManager afkManager = AFKManager.getInstance();
        // Counts only players currently online in the universe.
        long afkCount = Universe.get().getPlayers().stream()
                .filter(afkManager::isAFK)
                .count();
        return String.valueOf(afkCount);
    }

    private String getServerAFKPercentage() {
        AFKManager afkManager = AFKManager.getInstance();
        Collection<PlayerRef> onlinePlayers = Universe.get().getPlayers();

        if (onlinePlayers.isEmpty()) {
            // Guards the division below against an empty server.
            return "0%";
        }

        long afkCount = onlinePlayers.stream()
                .filter(afkManager::isAFK)
                .count();

        // Rounds to the nearest whole percent, e.g. 1 AFK of 3 online is 33.33 and gives 33, while
        // 2 of 3 is 66.67 and gives 67.
        int percentage = (int) Math.round((afkCount * 100.0) / onlinePlayers.size());
        return percentage + "%";
    }

    private String getServerHomesTotal() {
        HomesManager homesManager = EssentialsPlus.getHomesManager();
        if (homesManager == null) return "0";
        // Total across every home the manager holds, not per player.
        return String.valueOf(homesManager.getHomes().size());
    }

    private String getServerWarpsTotal() {
        if (EssentialsPlus.getWarpsManager() == null) return "0";

        // Reports 0 when the warps feature has no manager, otherwise the size of its warp
        // collection.
        return String.valueOf(EssentialsPlus.getWarpsManager().getWarps().size());
    }

    private String getServerKitsTotal() {
        if (EssentialsPlus.getKitsManager() == null) return "0";

        // Same pattern as warps: 0 without a kits manager, otherwise the kit count.
        return String.valueOf(EssentialsPlus.getKitsManager().getKits().size());
    }

    private String getServerPlayersTotal() {
        if (EssentialsPlus.getUserManager() == null) return "0";

        // Counts every user the user manager holds, which is not limited to online players.
        return String.valueOf(EssentialsPlus.getUserManager().getAllUsers().size());
    }

    private String getPlayerMailUnreadCount(PlayerRef playerRef) {
        MailManager mailManager = EssentialsPlus.getMailManager();
        if (mailManager == null) return "0";
        
        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        // The mailbox returned for the UUID is used directly to read its unread count.
        return String.valueOf(mailbox.getUnreadCount());
    }

    private String getPlayerMailTotalCount(PlayerRef playerRef) {
        MailManager mailManager = EssentialsPlus.getMailManager();
        if (mailManager == null) return "0";
        
        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        // Reports the inbox size, the same figure player_mail_inbox_count returns.
        return String.valueOf(mailbox.getInboxSize());
    }

    private String getPlayerMailInboxCount(PlayerRef playerRef) {
        MailManager mailManager = EssentialsPlus.getMailManager();
        if (mailManager == null) return "0";
        
        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        return String.valueOf(mailbox.getInboxSize());
    }

    private String getPlayerMailSentCount(PlayerRef playerRef) {
        MailManager mailManager = EssentialsPlus.getMailManager();
        if (mailManager == null) return "0";
        
        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        // Sent count is the size of the mailbox's sent list.
        return String.valueOf(mailbox.getSent().size());
    }

    private String getPlayerIgnoreCount(PlayerRef playerRef) {
        // When the ignore feature is disabled, every player reports zero ignored players.
        if (!IgnoreManager.isEnabled()) return "0";
        
        List<IgnoredPlayer> ignoredPlayers = IgnoreManager.getIgnoredPlayers(playerRef.getUuid());
        return String.valueOf(ignoredPlayers.size());
    }

    private String getPlayerIgnoreList(PlayerRef playerRef) {
        if (!IgnoreManager.isEnabled()) return "";
        
        List<IgnoredPlayer> ignoredPlayers = IgnoreManager.getIgnoredPlayers(playerRef.getUuid());
        if (ignoredPlayers.isEmpty()) {
            return "";
        }
        
        // Usernames are joined with comma and space, e.g. two entries give "a, b".
        return ignoredPlayers.stream()
                .map(IgnoredPlayer::getUsername)
                .collect(Collectors.joining(", "));
    }

    private String getPlayerNickname(PlayerRef playerRef) {
        NickManager nickManager = NickManager.getInstance();
        String nickname = nickManager.getNickname(playerRef.getUuid());
        // Players without a nickname get an empty string rather than their real name.
        if (nickname == null) {
            return "";
        }
        // Add prefix and suffix from config
        ConfigManager.NicknameConfig config = 
            EssentialsPlus.getConfigManager().getNickname();
        // Wraps the nickname in the prefix and suffix from the nickname config section.
        return config.getPrefix() + nickname + config.getSuffix();
    }

    private String getPlayerNicknamePlain(PlayerRef playerRef) {
        NickManager nickManager = 
            NickManager.getInstance();
        // Same as player_nickname but built from the plain form of the nickname that NickManager
        // returns.
        String plainNick = nickManager.getPlainNickname(playerRef.getUuid());
        if (plainNick == null) {
            return "";
        }
        // Add prefix and suffix from config
        ConfigManager.NicknameConfig config = 
            EssentialsPlus.getConfigManager().getNickname();
        return config.getPrefix() + plainNick + config.getSuffix();
    }

    private String getPlayerRealname(PlayerRef playerRef) {
        return playerRef.getUsername();
    }

    private String getPlayerDisplayname(PlayerRef playerRef) {
        NickManager nickManager = NickManager.getInstance();
        String nickname = nickManager.getNickname(playerRef.getUuid());
        if (nickname != null) {
            // Add prefix and suffix from config
            ConfigManager.NicknameConfig config = 
                EssentialsPlus.getConfigManager().getNickname();
            return config.getPrefix() + nickname + config.getSuffix();
        }
        // Without a nickname, the display name falls back to the account username.
        return playerRef.getUsername();
    }

    private String getPlayerIP(PlayerRef playerRef) {
        User user = EssentialsPlus.getUserManager().getUser(playerRef.getUuid());
        if (user == null) {
            return "Unknown";
        }
        
        String currentIP = user.getCurrentIP();
        // A user whose current IP is unset shows "Unknown", just like a missing user.
        return currentIP != null ? currentIP : "Unknown";
    }

}
