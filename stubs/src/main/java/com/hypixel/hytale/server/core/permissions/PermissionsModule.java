// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.permissions.PermissionsModule): per-user nodes and groups, "*" and "a.b.*" wildcards.
package com.hypixel.hytale.server.core.permissions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PermissionsModule {

    public static final String DEFAULT_GROUP = "Default";
    public static final String OP_GROUP = "OP";

    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> userNodes = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> userGroups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> groupNodes = new ConcurrentHashMap<>();
    private final PermissionProvider provider = group -> {
        Set<String> nodes = groupNodes.get(group);
        return nodes == null ? null : new LinkedHashSet<>(nodes);
    };

    private PermissionsModule() {
        groupNodes.put(DEFAULT_GROUP, ConcurrentHashMap.newKeySet());
        addGroupPermission(OP_GROUP, "*");
    }

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        if (covers(userNodes.getOrDefault(uuid, Collections.emptySet()), permission)) {
            return true;
        }
        for (String group : getGroupsForUser(uuid)) {
            if (covers(groupNodes.getOrDefault(group, Collections.emptySet()), permission)) {
                return true;
            }
        }
        return false;
    }

    // The groups the user was added to, in that order, then "Default", which every user is in.
    public Set<String> getGroupsForUser(UUID uuid) {
        Set<String> groups = new LinkedHashSet<>(userGroups.getOrDefault(uuid, Collections.emptySet()));
        groups.add(DEFAULT_GROUP);
        return groups;
    }

    public PermissionProvider getFirstPermissionProvider() {
        return provider;
    }

    // Internal.
    public void addUserPermission(UUID uuid, String node) {
        userNodes.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(node);
    }

    // Internal.
    public void addUserToGroup(UUID uuid, String group) {
        userGroups.computeIfAbsent(uuid, u -> new CopyOnWriteArraySet<>()).add(group);
        groupNodes.computeIfAbsent(group, g -> ConcurrentHashMap.newKeySet());
    }

    // Internal.
    public void addGroupPermission(String group, String node) {
        groupNodes.computeIfAbsent(group, g -> ConcurrentHashMap.newKeySet()).add(node);
    }

    private static boolean covers(Set<String> nodes, String permission) {
        if (permission == null) {
            return false;
        }
        for (String node : nodes) {
            if (node.equals("*") || node.equalsIgnoreCase(permission)) {
                return true;
            }
            if (node.endsWith(".*")) {
                String prefix = node.substring(0, node.length() - 1);
                if (permission.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            }
        }
        return false;
    }
}
