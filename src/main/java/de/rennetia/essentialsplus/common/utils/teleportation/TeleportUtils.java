package de.rennetia.essentialsplus.common.utils.teleportation;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;

import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Utility for creating teleports to safe positions.
 */
public class TeleportUtils {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** How far (in blocks, horizontally) neighbouring columns are searched when the target column has no safe spot. */
    private static final int SEARCH_RADIUS = 3;

    /**
     * Finds a safe spot at or near the target position and hands a teleport to it to the callback.
     *
     * <p>The target column is loaded first if needed. A target that is already safe is kept exactly;
     * a target inside the ground is moved up to the first free spot, a target in the air is moved down
     * to the ground below. If the target column has no safe spot, the loaded columns around it are
     * searched. If nothing safe is found, the teleport goes to the target as given.</p>
     *
     * <p>Must be called on the target world's thread (it is hopped onto otherwise); the callback runs
     * on the target world's thread and always receives a teleport.</p>
     *
     * @param world    The target world
     * @param position The target position
     * @param rotation The rotation the player should have after the teleport
     * @param callback Receives the created teleport
     */
    public static void createSafeTeleportAsync(@Nonnull World world, @Nonnull Vector3d position,
                                               @Nonnull Rotation3f rotation, @Nonnull Consumer<Teleport> callback) {
        if (!world.isInThread()) {
            world.execute(() -> createSafeTeleportAsync(world, position, rotation, callback));
            return;
        }

        Vector3d target = new Vector3d(position);
        Rotation3f targetRotation = new Rotation3f(rotation);
        int x = (int) Math.floor(target.x);
        int z = (int) Math.floor(target.z);

        if (ChunkSectionUtils.isColumnLoaded(world, x, z)) {
            callback.accept(Teleport.createForPlayer(world, resolveSafePosition(world, target), targetRotation));
            return;
        }

        // Column not loaded - load asynchronously, then continue on the world thread
        ChunkSectionUtils.loadColumnAsync(world, x, z).whenComplete((loaded, error) -> world.execute(() -> {
            Vector3d safePosition = target;
            if (error != null || !Boolean.TRUE.equals(loaded)) {
                LOGGER.at(Level.FINE).log("[EssentialsPlus] Could not load column at (%d, %d) in world %s, teleporting to the target as given",
                        x, z, world.getName());
            } else {
                safePosition = resolveSafePosition(world, target);
            }
            callback.accept(Teleport.createForPlayer(world, safePosition, targetRotation));
        }));
    }

    /**
     * Returns a safe position at or near the target, or the target itself if none is found.
     */
    @Nonnull
    private static Vector3d resolveSafePosition(@Nonnull World world, @Nonnull Vector3d target) {
        int x = (int) Math.floor(target.x);
        int y = (int) Math.floor(target.y);
        int z = (int) Math.floor(target.z);

        // Target already safe: keep the exact position
        if (isSafeSpot(world, x, y, z)) {
            return target;
        }

        // Same column: keep the exact horizontal position
        Integer safeY = findSafeY(world, x, y, z);
        if (safeY != null) {
            return new Vector3d(target.x, safeY, target.z);
        }

        // Neighbouring loaded columns, nearest rings first
        for (int radius = 1; radius <= SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int cx = x + dx;
                    int cz = z + dz;
                    if (!ChunkSectionUtils.isColumnLoaded(world, cx, cz)) {
                        continue;
                    }
                    safeY = findSafeY(world, cx, y, cz);
                    if (safeY != null) {
                        return new Vector3d(cx + 0.5, safeY, cz + 0.5);
                    }
                }
            }
        }

        LOGGER.at(Level.FINE).log("[EssentialsPlus] No safe spot found near (%d, %d, %d) in world %s, teleporting to the target as given",
                x, y, z, world.getName());
        return target;
    }

    /**
     * Finds the feet Y of a safe spot in the column at x/z, starting from y.
     * Inside the ground it searches upwards, in the air downwards to the ground;
     * otherwise the nearest safe spot in the column is taken.
     *
     * @return The feet Y of the safe spot, or null if the column has none
     */
    @Nullable
    private static Integer findSafeY(@Nonnull World world, int x, int y, int z) {
        int startY = Math.max(ChunkSectionUtils.MIN_Y + 1, Math.min(y, ChunkSectionUtils.MAX_Y - 1));

        if (isSafeSpot(world, x, startY, z)) {
            return startY;
        }

        boolean insideGround = BlockUtils.isSolidBlock(world, x, startY, z) || BlockUtils.isSolidBlock(world, x, startY + 1, z);
        if (insideGround) {
            // Inside the ground: the first free spot above
            for (int yy = startY + 1; yy < ChunkSectionUtils.MAX_Y; yy++) {
                if (isSafeSpot(world, x, yy, z)) {
                    return yy;
                }
            }
        } else {
            // In the air: the ground below, unless it is covered by water or lava
            for (int yy = startY - 1; yy > ChunkSectionUtils.MIN_Y; yy--) {
                if (isSafeSpot(world, x, yy, z)) {
                    return yy;
                }
                if (BlockUtils.isSolidBlock(world, x, yy, z)) {
                    break;
                }
            }
        }

        // Fallback: the nearest safe spot anywhere in the column
        int maxDistance = Math.max(startY - ChunkSectionUtils.MIN_Y, ChunkSectionUtils.MAX_Y - startY);
        for (int d = 1; d <= maxDistance; d++) {
            if (isSafeSpot(world, x, startY + d, z)) {
                return startY + d;
            }
            if (isSafeSpot(world, x, startY - d, z)) {
                return startY - d;
            }
        }

        return null;
    }

    /**
     * A spot is safe when the block below is solid and the feet and head blocks are
     * neither solid nor water or lava.
     */
    private static boolean isSafeSpot(@Nonnull World world, int x, int y, int z) {
        if (y - 1 < ChunkSectionUtils.MIN_Y || y + 1 > ChunkSectionUtils.MAX_Y) {
            return false;
        }

        return BlockUtils.isSafeBlock(world, x, y - 1, z)
                && !BlockUtils.isSolidBlock(world, x, y, z)
                && !BlockUtils.isSolidBlock(world, x, y + 1, z)
                && !BlockUtils.isWaterOrLava(world, x, y, z)
                && !BlockUtils.isWaterOrLava(world, x, y + 1, z);
    }
}
