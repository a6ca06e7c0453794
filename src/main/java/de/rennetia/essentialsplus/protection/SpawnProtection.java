/*
 * Decides whether a block lies inside a circle around the world's primary spawn, comparing squared
 * horizontal distance with the squared radius so no square root is needed; height is ignored.
 */
package de.rennetia.essentialsplus.protection;

import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.utils.WorldSpawnUtils;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Spawn protection - protects a circular area around the world spawn.
 */
public class SpawnProtection extends Protection {
    private final int radius;

    public SpawnProtection(int radius) {
        super("spawn", ProtectionType.CIRCULAR);
        this.radius = radius;
    }

    @Override
    public boolean isProtected(@Nonnull World world, int x, int y, int z) {
        // A zero or negative radius turns protection off.
        if (radius <= 0) {
            return false;
        }

        Vector3d spawnPosition = WorldSpawnUtils.getPrimarySpawnPosition(world);
        // A world with no resolvable spawn protects nothing.
        if (spawnPosition == null) {
            return false;
        }

        double dx = x - spawnPosition.x;
        double dz = z - spawnPosition.z;
        // For example, dx 3 and dz 4 give 25, which is protected when the radius is 5 or more.
        double horizontalDistanceSquared = dx * dx + dz * dz;

        // Protected if within radius (2D circular check, height is ignored)
        return horizontalDistanceSquared <= (radius * radius);
    }

    public int getRadius() {
        return radius;
    }
}
