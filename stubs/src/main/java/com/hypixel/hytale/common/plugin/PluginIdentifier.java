// Stand-in for the Hytale server API (com.hypixel.hytale.common.plugin.PluginIdentifier): a plug-in's (group, name) id.
package com.hypixel.hytale.common.plugin;

import java.util.Objects;

public class PluginIdentifier {

    private final String group;
    private final String name;

    public PluginIdentifier(String group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginIdentifier other && Objects.equals(group, other.group) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name);
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
