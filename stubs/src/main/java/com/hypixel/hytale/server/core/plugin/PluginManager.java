// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.plugin.PluginManager): finds loaded plug-ins by id (none unless registered).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<PluginIdentifier, PluginBase> plugins = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static PluginManager get() {
        return INSTANCE;
    }

    public PluginBase getPlugin(PluginIdentifier id) {
        return plugins.get(id);
    }

    // Internal: the console server registers the stand-in plug-ins it was started with.
    public void register(PluginIdentifier id, PluginBase plugin) {
        plugins.put(id, plugin);
    }

    // Internal.
    public void unregister(PluginIdentifier id) {
        plugins.remove(id);
    }
}
