// Stand-in for the Hytale server API (com.hypixel.hytale…): the loaded worlds ("default" from the start) and online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Universe {
    public static final String DEFAULT_WORLD = "default";
    private static Universe instance;

    private volatile Map<String, World> worlds = Map.of();
    private final Map<UUID, PlayerRef> players = Collections.synchronizedMap(new LinkedHashMap<>());

    private Universe() {
    }

    public static synchronized Universe get() {
        if (instance == null) {
            instance = new Universe();
            instance.addWorld(DEFAULT_WORLD);
        }
        return instance;
    }

    // Internal: stops every world and forgets the universe and the entity systems (a fresh server in the same process).
    public static synchronized void reset() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
        EntityStore.REGISTRY.clear();
    }

    // Internal: creates and starts the world, or returns the one with that name.
    public synchronized World addWorld(String name) {
        World world = worlds.get(name);
        if (world == null) {
            world = new World(name);
            Map<String, World> copy = new LinkedHashMap<>(worlds);
            copy.put(name, world);
            worlds = Collections.unmodifiableMap(copy);
        }
        return world;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    // Internal.
    public World getDefaultWorld() {
        return worlds.get(DEFAULT_WORLD);
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldConfig().getUuid().equals(uuid)) {
                return world;
            }
        }
        return null;
    }

    public PlayerRef getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    public Collection<PlayerRef> getPlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public void sendMessage(Message message) {
        for (PlayerRef player : getPlayers()) {
            player.sendMessage(message);
        }
    }

    // Internal.
    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    // Internal.
    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid(), player);
    }

    // Internal: stops the world threads.
    public void shutdown() {
        for (World world : new ArrayList<>(worlds.values())) {
            world.shutdown();
        }
    }
}
