/*
 * Returns a copy of the position of the first spawn point from the world's spawn provider, or null
 * when there is none.
 */
package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class WorldSpawnUtils {
    @Nullable
    public static Vector3d getPrimarySpawnPosition(@Nonnull World world) {
        ISpawnProvider spawnProvider = world.getWorldConfig().getSpawnProvider();
        if (spawnProvider == null) {
            return null;
        }

        Transform[] spawnPoints = spawnProvider.getSpawnPoints();
        // An empty array or a null first entry yields null, and later points are never tried.
        if (spawnPoints == null || spawnPoints.length == 0 || spawnPoints[0] == null) {
            return null;
        }

        return new Vector3d(spawnPoints[0].getPosition());
    }
}
