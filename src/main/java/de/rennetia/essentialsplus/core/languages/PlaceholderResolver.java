package de.rennetia.essentialsplus.core.languages;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.api.LuckPermsUtil;
import de.rennetia.essentialsplus.common.api.PlaceholderAPIUtils;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central utility class for resolving placeholders in messages.
 * This ensures consistent placeholder handling across the entire plugin.
 * 
 * Supports:
 * - Internal placeholders: {player}, {realname}, {nickname}, {world}, {x}, {y}, {z}, etc.
 * - Group placeholders, using LuckPerms groups (if available and enabled)
 * - PlaceholderAPI placeholders (if available)
 * - Custom placeholders from maps
 */
public class PlaceholderResolver {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * SimpleDateFormat keeps mutable state, so both shared formatters are used only inside the
     * block synchronized on TIME_FORMAT. They format in the JVM's default time zone.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    private PlaceholderResolver() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    /**
     * Resolves all placeholders for a PlayerRef.
     * This includes internal placeholders, group placeholders, and PlaceholderAPI.
     * 
     * @param text The text containing placeholders
     * @param playerRef The player reference
     * @return The text with all placeholders resolved
     */
    @Nonnull
    public static String resolve(@Nullable String text, @Nonnull PlayerRef playerRef) {
        return resolve(text, playerRef, null);
    }
    
    /**
     * Resolves all placeholders for a PlayerRef with custom placeholders.
     * Custom placeholders are applied first, then internal/external placeholders.
     * 
     * @param text The text containing placeholders
     * @param playerRef The player reference
     * @param customPlaceholders Custom placeholders (applied first)
     * @return The text with all placeholders resolved
     */
    @Nonnull
    public static String resolve(@Nullable String text, @Nonnull PlayerRef playerRef, 
                                 @Nullable Map<String, String> customPlaceholders) {
        // Never returns null: null or empty text yields an empty string.
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        String result = text;
        
        // 1. Apply custom placeholders first
        if (customPlaceholders != null && !customPlaceholders.isEmpty()) {
            // Custom values go in first, so a custom key overrides a built-in placeholder of the
            // same name. Any built-in placeholder inside a custom value is expanded in the later
            // steps. For example, a custom {player} mapped to "Alex" is replaced before step 2
            // would insert the recipient's own name.
            for (Map.Entry<String, String> entry : customPlaceholders.entrySet()) {
                String value = entry.getValue();
                // Special handling for {player}
                if ("{player}".equals(entry.getKey())) {
                    // A custom {player} value is taken as a username. If it matches a known user,
                    // it becomes that user's display name, nickname included; otherwise the value
                    // is inserted unchanged.
                    User user = de.rennetia.essentialsplus.EssentialsPlus.getUserManager().getUserIfExists(value);
                    if (user != null) {
                        value = de.rennetia.essentialsplus.features.player.nick.NickManager.getInstance()
                            .getDisplayName(user.getUuid(), user.getUsername());
                    }
                }
                // String.replace swaps every literal occurrence and uses no regex. Entries apply
                // in the map's iteration order, which matters when one value contains another key.
                // A null value throws NullPointerException.
                result = result.replace(entry.getKey(), value);
            }
        }
        
        // 2. Apply internal placeholders
        if (containsPlaceholders(result)) {
            result = resolveInternalPlaceholders(result, playerRef);
        }
        
        // 3. Apply PlaceholderAPI placeholders (if available, thread-safe within world)
        if (containsPlaceholders(result)) {
            // PlaceholderAPI runs last, so it only sees what the custom and internal steps left
            // unresolved.
            result = resolvePlaceholderAPIThreadSafe(result, playerRef);
        }
        
        return result;
    }
    
    /**
     * Resolves all placeholders for a CommandSender (for console support).
     * 
     * @param text The text containing placeholders
     * @param sender The command sender
     * @param customPlaceholders Custom placeholders
     * @return The text with all placeholders resolved
     */
    @Nonnull
    public static String resolve(@Nullable String text, @Nonnull CommandSender sender, 
                                 @Nullable Map<String, String> customPlaceholders) {
        PlayerRef playerRef = Universe.get().getPlayer(sender.getUuid());
        if (playerRef != null) {
            return resolve(text, playerRef, customPlaceholders);
        }
        // For console, only apply custom placeholders
        return resolve(text, customPlaceholders);
    }
    
    /**
     * Resolves only custom placeholders (for generic CommandSender without player context).
     * 
     * @param text The text containing placeholders
     * @param customPlaceholders Custom placeholders
     * @return The text with custom placeholders resolved
     */
    @Nonnull
    public static String resolve(@Nullable String text, @Nullable Map<String, String> customPlaceholders) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        if (customPlaceholders == null || customPlaceholders.isEmpty()) {
            return text;
        }
        
        String result = text;
        for (Map.Entry<String, String> entry : customPlaceholders.entrySet()) {
            // Same literal, order-dependent replacement as the player path, with the same
            // NullPointerException on a null value.
            result = result.replace(entry.getKey(), entry.getValue());
        }
        
        return result;
    }
    
    /**
     * Resolves internal placeholders that require a PlayerRef.
     * 
     * @param text The text containing placeholders
     * @param playerRef The player reference
     * @return The text with internal placeholders resolved
     */
    @Nonnull
    private static String resolveInternalPlaceholders(@Nonnull String text, @Nonnull PlayerRef playerRef) {
        String result = text;
        
        // Get nickname and real name
        NickManager nickManager = NickManager.getInstance();
        String realName = playerRef.getUsername();
        String displayName = nickManager.getDisplayName(playerRef.getUuid(), realName);
        String formattedNickname = ""; // Initialize empty string for {nickname} placeholder
        
        // {nickname} is empty for a player without a nickname, while {player} falls back to the
        // real name.
        boolean hasNickname = nickManager.hasNickname(playerRef.getUuid());
        // Set {nickname} only if player has a nickname, otherwise empty string
        if (hasNickname) {
            formattedNickname = displayName; // Just the nickname without any extra formatting
        }
        
        // {player} shows displayed name (nick or real name)
        result = result.replace("{player}", displayName);
        // {realname} shows original name
        result = result.replace("{realname}", realName);
        // {nickname} shows the nickname without any formatting, or empty string if no nickname
        result = result.replace("{nickname}", formattedNickname);
        result = result.replace("{uuid}", playerRef.getUuid().toString());
        
        // Language placeholder
        result = result.replace("{language}", playerRef.getLanguage());
        
        // Time and date
        Date now = new Date();
        // Both formats come from the same instant under one lock, so {time} and {date} agree.
        synchronized (TIME_FORMAT) {
            result = result.replace("{time}", TIME_FORMAT.format(now));
            result = result.replace("{date}", DATE_FORMAT.format(now));
        }
        
        // World and position placeholders (these need thread-safe access)
        try {
            World world = Universe.get().getWorld(playerRef.getWorldUuid());
            if (world != null) {
                // Check if we're already in the world thread
                if (world.isInThread()) {
                    // Direct execution - we're already in the right thread
                    result = resolveWorldAndPositionPlaceholders(result, playerRef, world);
                } else {
                    // Use synchronous execution with CountDownLatch for thread safety
                    String textWithBasics = result; // Capture the current state
                    // Starts with the text resolved so far. If the world task fails or times out,
                    // {world}, {x}, {y} and {z} stay literal while the earlier placeholders keep
                    // their values.
                    AtomicReference<String> threadSafeResult = new AtomicReference<>(textWithBasics);
                    java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    
                    // The caller blocks for up to 1 second. A task that finishes after the timeout
                    // writes into a reference nobody reads anymore.
                    world.execute(() -> {
                        try {
                            String resolved = resolveWorldAndPositionPlaceholders(textWithBasics, playerRef, world);
                            threadSafeResult.set(resolved);
                        } catch (Exception e) {
                            // The exception is logged and swallowed, and countDown in the finally
                            // block still releases the waiting caller at once.
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error in world thread while resolving placeholders: " + e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    });
                    
                    // Wait for the task to complete with a timeout
                    if (latch.await(1, java.util.concurrent.TimeUnit.SECONDS)) {
                        result = threadSafeResult.get();
                    } else {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Timeout waiting for world/position placeholder resolution for player " + playerRef.getUsername());
                    }
                }
            }
        } catch (Exception e) {
            // This also catches InterruptedException from the latch wait, in which case the world
            // placeholders stay unreplaced.
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to resolve world/position placeholders for player " + playerRef.getUsername() + ": " + e.getMessage());
        }
        
        // Chat-related group and display placeholders
        result = resolveChatPlaceholders(result, playerRef);
        
        // Look up the user object; the result is not used
        try {
            de.rennetia.essentialsplus.EssentialsPlus.getUserManager().getUserIfExists(playerRef.getUuid());
        } catch (Exception e) {
            // User not available, ignore
        }
        
        return result;
    }
    
    /**
     * Resolves world and position placeholders.
     * This must be called from within the world thread.
     */
    @Nonnull
    private static String resolveWorldAndPositionPlaceholders(@Nonnull String text, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        String result = text;
        
        // World name
        try {
            // If getName throws, {world} becomes the literal "Unknown".
            result = result.replace("{world}", world.getName());
        } catch (Exception e) {
            result = result.replace("{world}", "Unknown");
        }
        
        // Position - use safe defaults if position is not available
        try {
            // The cast truncates toward zero: x = -3.7 prints -3, and 12.9 prints 12.
            result = result.replace("{x}", String.valueOf((int) playerRef.getTransform().getPosition().x));
            result = result.replace("{y}", String.valueOf((int) playerRef.getTransform().getPosition().y));
            result = result.replace("{z}", String.valueOf((int) playerRef.getTransform().getPosition().z));
        } catch (Exception e) {
            // If position cannot be retrieved, replace with defaults
            result = result.replace("{x}", "0");
            // If the exception came after {x} was replaced, {x} keeps its real value and only the
            // remaining coordinates become 0.
            result = result.replace("{y}", "0");
            result = result.replace("{z}", "0");
        }
        
        return result;
    }
    
    /**
     * Resolves chat-related placeholders for groups, prefixes, suffixes, tags, and display names.
     * 
     * @param text The text containing placeholders
     * @param playerRef The player reference
     * @return The text with chat placeholders resolved
     */
    @Nonnull
    private static String resolveChatPlaceholders(@Nonnull String text, @Nonnull PlayerRef playerRef) {
        String result = text;
        
        // Only perform these resolutions if placeholders exist to avoid unnecessary work
        if (!result.contains("{group}") && !result.contains("{prefix}") && !result.contains("{suffix}") && 
            !result.contains("{tag}") && !result.contains("{displayName}")) {
            // Skips the group lookup, which may go through LuckPerms or the permissions module,
            // when none of these five placeholders occur.
            return result;
        }
        
        try {
            // Get player's primary group
            String groupName = getPlayerGroup(playerRef.getUuid());
            result = result.replace("{group}", groupName);
            
            // Get group configuration
            ConfigManager.GroupSystemConfig groupSystem = EssentialsPlus.getConfigManager().getGroupSystem();
            // An unknown group name gives null, so prefix, suffix and tag stay empty.
            ConfigManager.Group group = groupSystem.getGroupByName(groupName);
            
            String prefix = "";
            String suffix = "";
            String tag = "";
            
            if (group != null) {
                prefix = group.getPrefix() != null ? group.getPrefix() : "";
                suffix = group.getSuffix() != null ? group.getSuffix() : "";
                tag = group.getTag() != null ? group.getTag() : "";
            }
            
            if (prefix.isEmpty()) {
                prefix = "";
            }
            if (suffix.isEmpty()) {
                suffix = "";
            }
            
            result = result.replace("{prefix}", prefix);
            result = result.replace("{suffix}", suffix);
            result = result.replace("{tag}", tag);
            
            // Build full display name: prefix + username + suffix
            String displayName = prefix + playerRef.getUsername() + suffix;
            // {displayName} uses the real username, not the nickname that {player} shows. With
            // prefix "[Admin] ", username Alex and an empty suffix, it becomes "[Admin] Alex".
            result = result.replace("{displayName}", displayName);
            
        } catch (Exception e) {
            // On failure the remaining chat placeholders stay literal, although {group} may
            // already have been replaced.
            LOGGER.at(Level.WARNING).log("[EssentialsPlusa] Failed to resolve chat placeholders for player " + playerRef.getUsername() + ": " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Gets the player's primary group.
     * 
     * @param playerUuid The player's UUID
     * @return The group name
     */
    @Nonnull
    private static String getPlayerGroup(@Nonnull UUID playerUuid) {
        ConfigManager.GroupSystemConfig groupSystem = EssentialsPlus.getConfigManager().getGroupSystem();
        
        // LuckPerms is used only when sync is enabled in the config and LuckPerms is available.
        // Otherwise the highest-priority group among the permission groups is taken.
        if (groupSystem.isSyncWithLuckPerms() && LuckPermsUtil.isLuckPermsAvailable()) {
            // Get primary group from LuckPerms
            return LuckPermsUtil.getPrimaryGroup(playerUuid);
        }
        
        // Otherwise: get highest priority group from permissions
        Set<String> playerGroups = PermissionsModule.get().getGroupsForUser(playerUuid);
        return groupSystem.getHighestPriorityGroup(playerGroups);
    }
    
    /**
     * Thread-safe version of PlaceholderAPI resolution.
     * Checks if we're in the world thread and executes accordingly.
     */
    @Nonnull
    private static String resolvePlaceholderAPIThreadSafe(@Nonnull String text, @Nonnull PlayerRef playerRef) {
        // The text comes back unchanged when PlaceholderAPI is not available.
        if (!PlaceholderAPIUtils.isAvailable()) {
            return text;
        }
        
        try {
            World world = Universe.get().getWorld(playerRef.getWorldUuid());
            if (world == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] World not found for player " + playerRef.getUsername() + ", skipping PlaceholderAPI resolution");
                return text;
            }
            
            // Check if we're already in the world thread
            if (world.isInThread()) {
                // Direct execution - we're already in the right thread
                return PlaceholderAPIUtils.resolvePlaceholders(text, playerRef);
            } else {
                // Use synchronous execution with CountDownLatch for thread safety
                AtomicReference<String> result = new AtomicReference<>(text);
                // This is the same hand-over as for the world placeholders. Off the world thread,
                // one message can block its caller for about 2 seconds in total.
                java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                
                world.execute(() -> {
                    try {
                        String resolved = PlaceholderAPIUtils.resolvePlaceholders(text, playerRef);
                        result.set(resolved);
                    } catch (Exception e) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error in world thread while resolving PlaceholderAPI: " + e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
                
                // Wait for the task to complete with a timeout
                if (latch.await(1, java.util.concurrent.TimeUnit.SECONDS)) {
                    return result.get();
                } else {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Timeout waiting for PlaceholderAPI resolution for player " + playerRef.getUsername());
                    // On timeout the text is returned without PlaceholderAPI values.
                    return text;
                }
            }
        } catch (Exception e) {
            // The fallback below runs on the calling thread, outside the try, so an exception it
            // throws reaches the caller.
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to resolve PlaceholderAPI placeholders in world thread for player " + playerRef.getUsername() + ": " + e.getMessage());
            // Fallback to direct call
            return PlaceholderAPIUtils.resolvePlaceholders(text, playerRef);
        }
    }
    
    /**
     * Checks if the text contains any placeholders.
     */
    public static boolean containsPlaceholders(@Nullable String text) {
        // The test below is loose. Because && binds tighter than ||, any % on its own counts, and
        // { and } need not be paired or in order.
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Check for common placeholder patterns
        return text.contains("{") && text.contains("}") || text.contains("%");
    }
}
