package de.rennetia.essentialsplus.common.api;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Utility for LuckPerms integration
 * Priority: LuckPerms > Hytale Default
 */
public class LuckPermsUtil {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static LuckPerms luckPerms = null;
    private static boolean checkedLuckPerms = false;
    
    /**
     * Initialize LuckPerms on-demand (called when first needed)
     */
    private static void initializeLuckPerms() {
        if (checkedLuckPerms) return;
        
        checkedLuckPerms = true;
        try {
            luckPerms = LuckPermsProvider.get();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] LuckPerms detected and initialized!");
        } catch (IllegalStateException | NoClassDefFoundError e) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] LuckPerms not found, using Hytale's default permission system");
            luckPerms = null;
        }
    }
    
    /**
     * Check if LuckPerms is available
     */
    public static boolean isLuckPermsAvailable() {
        initializeLuckPerms();
        return luckPerms != null;
    }
    
    /**
     * Get player's primary group
     * Priority: LuckPerms > Hytale Default
     */
    public static String getPrimaryGroup(UUID uuid) {
        // Try LuckPerms first
        initializeLuckPerms();
        if (luckPerms != null) {
            try {
                User user = luckPerms.getUserManager().getUser(uuid);
                if (user != null) {
                    String primaryGroup = user.getPrimaryGroup();
                    LOGGER.at(java.util.logging.Level.FINE).log("[EssentialsPlus] LuckPerms primary group for " + uuid + ": " + primaryGroup);
                    return primaryGroup;
                }
            } catch (Exception e) {
                LOGGER.at(java.util.logging.Level.WARNING).log("[EssentialsPlus] Error getting LuckPerms primary group: " + e.getMessage());
            }
        }
        
        // Fall back to Hytale Default
        return getPrimaryGroupFromHytale(uuid);
    }
    
    /**
     * Get all groups the player belongs to
     * Priority: LuckPerms > Hytale Default
     */
    public static Set<String> getGroups(UUID uuid) {
        // Try LuckPerms first
        initializeLuckPerms();
        if (luckPerms != null) {
            try {
                User user = luckPerms.getUserManager().getUser(uuid);
                if (user != null) {
                    Set<String> groups = user.getNodes().stream()
                        .filter(node -> node instanceof InheritanceNode)
                        .map(node -> ((InheritanceNode) node).getGroupName())
                        .collect(Collectors.toSet());
                    LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] LuckPerms groups for " + uuid + ": " + groups);
                    return groups;
                }
            } catch (Exception e) {
                LOGGER.at(java.util.logging.Level.WARNING).log("[EssentialsPlus] Error getting LuckPerms groups: " + e.getMessage());
            }
        }
        
        // Fall back to Hytale Default
        return PermissionsModule.get().getGroupsForUser(uuid);
    }
    
    /**
     * Get primary group from Hytale (fallback when LuckPerms is not available)
     */
    private static String getPrimaryGroupFromHytale(UUID uuid) {
        Set<String> groups = PermissionsModule.get().getGroupsForUser(uuid);
        if (groups == null || groups.isEmpty()) {
            LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] No groups found for " + uuid + ", using Default");
            return "Default";
        }
        LOGGER.at(java.util.logging.Level.INFO).log("[EssentialsPlus] Hytale groups for " + uuid + ": " + groups);
        
        // Return the first group
        if (groups.size() == 1) {
            return groups.iterator().next();
        }
        
        // If multiple groups, return the first one
        return groups.iterator().next();
    }
    
    /**
     * Check if player has a specific permission
     * This delegates to Hytale's permission system
     */
    public static boolean hasPermission(UUID uuid, String permission) {
        return PermissionsModule.get().hasPermission(uuid, permission);
    }
    
    /**
     * Get all available groups (LuckPerms only)
     * @return Set of all group names
     */
    public static Set<String> getAllGroups() {
        initializeLuckPerms();
        if (luckPerms != null) {
            try {
                Set<String> groups = luckPerms.getGroupManager().getLoadedGroups().stream()
                    .map(group -> group.getName())
                    .collect(Collectors.toSet());
                LOGGER.at(Level.INFO).log("[EssentialsPlus] LuckPerms groups: " + groups);
                return groups;
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error getting LuckPerms groups: " + e.getMessage());
            }
        }
        return new HashSet<>();
    }
    
    /**
     * Get the weight of a group from LuckPerms
     * Priority: LuckPerms > Hytale Default
     * @return The weight of the group, or 0 for "default" and 1 for other groups if not found
     */
    public static int getGroupWeight(String groupName) {
        // Try LuckPerms first
        initializeLuckPerms();
        if (luckPerms != null) {
            try {
                Group group = luckPerms.getGroupManager().getGroup(groupName);
                if (group != null) {
                    java.util.OptionalInt weightOpt = group.getWeight();
                    if (weightOpt.isPresent()) {
                        int weight = weightOpt.getAsInt();
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] LuckPerms weight for group " + groupName + ": " + weight);
                        return weight;
                    }
                }
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error getting LuckPerms group weight: " + e.getMessage());
            }
        }
        
        // Fall back to Hytale Default
        // The default group gets weight 0
        if (groupName.equalsIgnoreCase("default")) {
            return 0;
        }
        
        // Other groups get a low weight
        return 1;
    }
}
