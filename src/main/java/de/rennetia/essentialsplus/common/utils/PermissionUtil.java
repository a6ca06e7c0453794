package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.api.LuckPermsUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

public class PermissionUtil {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final Pattern INTEGER_PATTERN = Pattern.compile("^(.+?)\\.(\\d+)$");
    private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d+)([smhd])$");

    /**
     * Finds the highest integer suffix for permissions starting with the given base permission.
     * Supports both Vanilla and LuckPerms systems.
     */
    public static int getHighestIntPermission(@Nonnull PlayerRef playerRef, @Nonnull String basePermission) {
        return getHighestIntPermission(playerRef.getUuid(), basePermission);
    }

    /**
     * Finds the highest integer suffix for permissions starting with the given base permission.
     * Supports both Vanilla and LuckPerms systems.
     */
    public static int getHighestIntPermission(@Nonnull UUID uuid, @Nonnull String basePermission) {
        Set<String> allPermissions = getAllPermissionsForPlayer(uuid);
        int highestValue = -1; // Default if no integer permissions found

        String searchPrefix = basePermission + ".";

        for (String permission : allPermissions) {
            if (permission.toLowerCase().startsWith(searchPrefix.toLowerCase())) {
                String suffix = permission.substring(searchPrefix.length());
                try {
                    int value = Integer.parseInt(suffix);
                    if (value > highestValue) {
                        highestValue = value;
                    }
                } catch (NumberFormatException ignored) {
                    // Ignore non-integer suffixes
                }
            }
        }
        return highestValue;
    }

    /**
     * Finds the highest time-based permission for permissions starting with the given base permission.
     * Supports time units: s (seconds), m (minutes), h (hours), d (days).
     * Example: "cooldown.15m" represents 15 minutes
     */
    public static long getHighestTimePermission(@Nonnull PlayerRef playerRef, @Nonnull String basePermission) {
        return getHighestTimePermission(playerRef.getUuid(), basePermission);
    }

    /**
     * Finds the highest time-based permission for permissions starting with the given base permission.
     * Supports time units: s (seconds), m (minutes), h (hours), d (days).
     * Example: "cooldown.15m" represents 15 minutes
     */
    public static long getHighestTimePermission(@Nonnull UUID uuid, @Nonnull String basePermission) {
        Set<String> allPermissions = getAllPermissionsForPlayer(uuid);
        long highestSeconds = -1; // Default if no time permissions found

        String searchPrefix = basePermission + ".";
        LOGGER.at(Level.FINE).log("[EssentialsPlus] getHighestTimePermission: " + allPermissions.size());
        for (String permission : allPermissions) {
            LOGGER.at(Level.FINE).log("[EssentialsPlus] getHighestTimePermission: " + permission);
            if (permission.toLowerCase().startsWith(searchPrefix.toLowerCase())) {
                LOGGER.at(Level.FINE).log("[EssentialsPlus] getHighestTimePermission: true");
                String suffix = permission.substring(searchPrefix.length());
                long seconds = parseTimeToSeconds(suffix);
                LOGGER.at(Level.FINE).log("[EssentialsPlus] getHighestTimePermission: " + seconds + " <- " + suffix);
                if (seconds > highestSeconds) {
                    highestSeconds = seconds;
                }
            }
        }
        return highestSeconds;
    }

    /**
     * Finds the highest time-based permission suffix for permissions starting with the given base permission.
     * Example: "15m" for "cooldown.15m"
     */
    @Nullable
    public static String getHighestTimePermissionString(@Nonnull PlayerRef playerRef, @Nonnull String basePermission) {
        return getHighestTimePermissionString(playerRef.getUuid(), basePermission);
    }

    /**
     * Finds the highest time-based permission suffix for permissions starting with the given base permission.
     * Example: "15m" for "cooldown.15m"
     */
    @Nullable
    public static String getHighestTimePermissionString(@Nonnull UUID uuid, @Nonnull String basePermission) {
        Set<String> allPermissions = getAllPermissionsForPlayer(uuid);
        long highestSeconds = -1; // Default if no time permissions found
        String highestPermissionString = null;

        String searchPrefix = basePermission + ".";

        for (String permission : allPermissions) {
            if (permission.startsWith(searchPrefix)) {
                String suffix = permission.substring(searchPrefix.length());
                long seconds = parseTimeToSeconds(suffix);
                if (seconds > highestSeconds) {
                    highestSeconds = seconds;
                    highestPermissionString = suffix;
                }
            }
        }
        return highestPermissionString;
    }

    @Nonnull
    private static Set<String> getAllPermissionsForPlayer(@Nonnull UUID uuid) {
        Set<String> allPermissions = new HashSet<>();

        if (LuckPermsUtil.isLuckPermsAvailable()) {
            try {
                LuckPerms luckPerms = LuckPermsProvider.get();
                User user = luckPerms.getUserManager().getUser(uuid);
                if (user != null) {
                    // Get all inherited permissions from LuckPerms (includes permissions from groups)
                    allPermissions = user.resolveInheritedNodes(user.getQueryOptions()).stream()
                            .filter(Node::getValue) // Only the nodes that are true
                            .map(Node::getKey)
                            .collect(Collectors.toSet());
                }

                return allPermissions;
            } catch (Exception ignored) {
                // LuckPerms available but something went wrong
            }
        }

        // Vanilla permissions - gathered from all user groups
        Set<String> groups = PermissionsModule.get().getGroupsForUser(uuid);
        for (String group : groups) {
            Set<String> groupPermissions = PermissionsModule.get().getFirstPermissionProvider().getGroupPermissions(group);
            if (groupPermissions != null) {
                allPermissions.addAll(groupPermissions);
            }
        }
        return allPermissions;
    }

    /**
     * Parses a time string and converts it to seconds.
     * Supports: s (seconds), m (minutes), h (hours), d (days)
     * Examples: "30s" -> 30, "15m" -> 900, "2h" -> 7200, "1d" -> 86400
     * @return The time in seconds, or -1 if the format is invalid
     */
    private static long parseTimeToSeconds(@Nonnull String timeString) {
        Matcher matcher = TIME_PATTERN.matcher(timeString);
        if (matcher.matches()) {
            try {
                int value = Integer.parseInt(matcher.group(1));
                String unit = matcher.group(2);

                return switch (unit) {
                    case "s" -> value;           // seconds
                    case "m" -> value * 60L;     // minutes
                    case "h" -> value * 3600L;   // hours
                    case "d" -> value * 86400L;  // days
                    default -> -1;
                };
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }
}
