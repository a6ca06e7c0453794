package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Utility for working with ECS chunk sections.
 * Handles the full world height (MIN_Y–MAX_Y) by iterating only over
 * sections that intersect that range, so this logic only needs updating
 * if the world height itself changes.
 */
public class ChunkSectionUtils {

    /** World floor (block level). */
    public static final int MIN_Y = 0;

    /** World ceiling (block level, inclusive). */
    public static final int MAX_Y = 319;

    private static final int LOAD_FLAG_TICKING = 0x4;

    /**
     * Checks if all chunk sections for the full world height at the given
     * horizontal block coordinates are loaded.
     *
     * @param world Current world
     * @param x Block-space X
     * @param z Block-space Z
     * @return true if every section from MIN_Y to MAX_Y is loaded
     */
    public static boolean isColumnLoaded(@Nonnull World world, int x, int z) {
        return areSectionsLoaded(world, x, MIN_Y, MAX_Y, z);
    }

    /**
     * Checks if chunk sections for a specific Y range are loaded.
     * The range is clamped to the world bounds automatically.
     *
     * @param world Current world
     * @param x Block-space X
     * @param minY Minimum block Y (inclusive)
     * @param maxY Maximum block Y (inclusive)
     * @param z Block-space Z
     * @return true if all relevant sections are loaded
     */
    public static boolean areSectionsLoaded(@Nonnull World world, int x, int minY, int maxY, int z) {
        ChunkStore chunkStore = world.getChunkStore();
        int sectionX = ChunkUtil.chunkCoordinate(x);
        int sectionZ = ChunkUtil.chunkCoordinate(z);

        for (int sectionY = minSectionY(minY); sectionY <= maxSectionY(maxY); sectionY++) {
            Ref<ChunkStore> section = chunkStore.getChunkSectionReference(sectionX, sectionY, sectionZ);
            if (section == null || !section.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests async loading of all chunk sections in the vertical chunk at
     * the given horizontal block coordinates, covering MIN_Y to MAX_Y.
     *
     * @param world Current world
     * @param x Block-space X
     * @param z Block-space Z
     * @return Future that completes when all relevant sections are loaded
     */
    @Nonnull
    public static CompletableFuture<Boolean> loadColumnAsync(@Nonnull World world, int x, int z) {
        return loadSectionsAsync(world, x, MIN_Y, MAX_Y, z);
    }

    /**
     * Loads chunk sections for a specific Y range asynchronously.
     * The range is clamped to the world bounds automatically.
     *
     * @param world Current world
     * @param x Block-space X
     * @param minY Minimum block Y (inclusive)
     * @param maxY Maximum block Y (inclusive)
     * @param z Block-space Z
     * @return Future that completes when all relevant sections are loaded
     */
    @Nonnull
    public static CompletableFuture<Boolean> loadSectionsAsync(@Nonnull World world, int x, int minY, int maxY, int z) {
        ChunkStore chunkStore = world.getChunkStore();
        int sectionX = ChunkUtil.chunkCoordinate(x);
        int sectionZ = ChunkUtil.chunkCoordinate(z);

        List<CompletableFuture<Ref<ChunkStore>>> loads = new ArrayList<>();
        for (int sectionY = minSectionY(minY); sectionY <= maxSectionY(maxY); sectionY++) {
            loads.add(chunkStore.getChunkSectionReferenceAsync(sectionX, sectionY, sectionZ, LOAD_FLAG_TICKING));
        }

        return CompletableFuture.allOf(loads.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> loads.stream().allMatch(f -> f.join() != null));
    }

    // ---- internal helpers ----

    /** First section Y that intersects minY, clamped to the world floor. */
    private static int minSectionY(int minY) {
        return ChunkUtil.chunkCoordinate(Math.max(minY, MIN_Y));
    }

    /** Last section Y that intersects maxY, clamped to the world ceiling. */
    private static int maxSectionY(int maxY) {
        return ChunkUtil.chunkCoordinate(Math.min(maxY, MAX_Y));
    }
}
