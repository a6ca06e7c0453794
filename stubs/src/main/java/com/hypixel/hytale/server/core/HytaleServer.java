// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.HytaleServer): the server singleton with its config and event bus.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.event.EventBus;

public class HytaleServer {

    private static final HytaleServer INSTANCE = new HytaleServer();

    private final HytaleServerConfig config = new HytaleServerConfig();
    private final EventBus eventBus = new EventBus();

    private HytaleServer() {
    }

    public static HytaleServer get() {
        return INSTANCE;
    }

    public HytaleServerConfig getConfig() {
        return config;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
