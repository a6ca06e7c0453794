// Stand-in for the Hytale server API (com.hypixel.hytale…): a world's settings (id, spawn provider).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import org.joml.Vector3d;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WorldConfig {
    private final UUID uuid;
    private volatile ISpawnProvider spawnProvider = new GlobalSpawnProvider(new Transform(new Vector3d(0.5, 64, 0.5), new Rotation3f()));

    // Internal: the id is derived from the world name, the same every run.
    public WorldConfig(String worldName) {
        this.uuid = UUID.nameUUIDFromBytes(("World:" + worldName).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUuid() {
        return uuid;
    }

    public ISpawnProvider getSpawnProvider() {
        return spawnProvider;
    }

    public void setSpawnProvider(ISpawnProvider spawnProvider) {
        this.spawnProvider = spawnProvider;
    }

    // Nothing is written to disk here.
    public void markChanged() {
    }
}
