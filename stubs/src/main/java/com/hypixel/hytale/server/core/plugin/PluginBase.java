// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.plugin.PluginBase): data folder, registries and the setup/start/shutdown lifecycle.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class PluginBase {

    private final Path dataDirectory;
    private final EventRegistry eventRegistry = new EventRegistry(HytaleServer.get().getEventBus());
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final HytaleLogger logger = HytaleLogger.get(getClass().getSimpleName());
    private volatile boolean enabled;

    protected PluginBase(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    // Internal: called by the console server.
    public void runSetup() {
        setup();
    }

    // Internal: called by the console server; the plug-in counts as enabled once start() has run.
    public void runStart() {
        start();
        enabled = true;
    }

    // Internal: called by the console server; also drops the plug-in's event listeners.
    public void runShutdown() {
        enabled = false;
        try {
            shutdown();
        } finally {
            eventRegistry.shutdown();
        }
    }
}
