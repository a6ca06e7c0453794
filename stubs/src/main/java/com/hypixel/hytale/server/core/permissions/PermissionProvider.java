// Stand-in for the Hytale server API (permission provider behind PermissionsModule): nodes of a group.
package com.hypixel.hytale.server.core.permissions;

import java.util.Set;

public interface PermissionProvider {

    // Nodes of the group, or null when the group is unknown.
    Set<String> getGroupPermissions(String group);
}
