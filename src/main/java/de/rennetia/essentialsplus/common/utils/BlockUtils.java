package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.modules.collision.WorldUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Utility class for block inspection.
 * Queries fluid IDs and material info directly from chunk storage.
 */
public class BlockUtils {

    /**
     * Matched against the fluid asset id returned by getFluidKey. Ids not in either set count as
     * neither water nor lava.
     */
    private static final Set<String> WATER_FLUID_KEYS = Set.of(
            "Water",
            "Water_Source",
            "Water_Finite"
    );

    private static final Set<String> LAVA_FLUID_KEYS = Set.of(
            "Lava",
            "Lava_Source"
    );

    /**
     * Checks if a block is water or lava.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate (0-319)
     * @param z Block Z coordinate
     * @return true if the block is water or lava
     */
    public static boolean isWaterOrLava(World world, int x, int y, int z) {
        // Heights outside the section range are treated as not fluid, and no chunk lookup is made.
        if (y < ChunkSectionUtils.MIN_Y || y > ChunkSectionUtils.MAX_Y) {
            return false;
        }

        String fluidKey = getFluidKey(world, x, y, z);
        return WATER_FLUID_KEYS.contains(fluidKey) || LAVA_FLUID_KEYS.contains(fluidKey);
    }

    /**
     * Checks if a block is lava.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate (0-319)
     * @param z Block Z coordinate
     * @return true if the block is lava
     */
    public static boolean isLava(World world, int x, int y, int z) {
        if (y < ChunkSectionUtils.MIN_Y || y > ChunkSectionUtils.MAX_Y) {
            return false;
        }

        return LAVA_FLUID_KEYS.contains(getFluidKey(world, x, y, z));
    }

    /**
     * Gets the fluid key (e.g. "Lava", "Water") for the fluid at the given coordinates.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate
     * @param z Block Z coordinate
     * @return The fluid key string, or "Empty" if no fluid
     */
    private static String getFluidKey(World world, int x, int y, int z) {
        int fluidId = getBlockFluidId(world, x, y, z);
        // 0 is the id for no fluid. "Empty" is in neither key set, so both checks return false.
        if (fluidId == 0) {
            return "Empty";
        }

        Fluid fluid = Fluid.getAssetMap().getAsset(fluidId);
        // An id with no registered asset is treated like no fluid.
        if (fluid == null || fluid.getId() == null) {
            return "Empty";
        }

        return fluid.getId();
    }

    /**
     * Gets the fluid ID at the given block position from chunk memory.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate
     * @param z Block Z coordinate
     * @return The fluid ID, or 0 if no fluid
     */
    public static int getBlockFluidId(World world, int x, int y, int z) {
        // Out-of-range heights report 0, the same as no fluid.
        if (y < ChunkSectionUtils.MIN_Y || y > ChunkSectionUtils.MAX_Y) {
            return 0;
        }

        return WorldUtil.getFluidIdAtPosition(world.getChunkStore(), x, y, z);
    }

    /**
     * Gets the block type at the given position from chunk memory.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate
     * @param z Block Z coordinate
     * @return The BlockType, or null if not loaded or out of bounds
     */
    @Nullable
    public static BlockType getBlockType(World world, int x, int y, int z) {
        if (y < ChunkSectionUtils.MIN_Y || y > ChunkSectionUtils.MAX_Y) {
            return null;
        }

        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        // A null or invalid section reference means the chunk is not loaded, so the method returns
        // null instead of failing.
        if (sectionRef == null || !sectionRef.isValid()) {
            return null;
        }

        BlockSection section = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        if (section == null) {
            return null;
        }

        // The section's block id is mapped to its BlockType asset.
        return BlockType.getAssetMap().getAsset(section.get(x, y, z));
    }

    /**
     * Checks if a block has the solid material.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate (0-319)
     * @param z Block Z coordinate
     * @return true if the block is solid
     */
    public static boolean isSolidBlock(World world, int x, int y, int z) {
        BlockType blockType = getBlockType(world, x, y, z);
        // Only BlockMaterial.Solid counts. A null type, from an unloaded chunk or a height out of
        // range, is not solid.
        return blockType != null && blockType.getMaterial() == BlockMaterial.Solid;
    }

    /**
     * Checks if a block is a safe block to stand on.
     * Alias for isSolidBlock for clarity.
     *
     * @param world The world
     * @param x Block X coordinate
     * @param y Block Y coordinate (0-319)
     * @param z Block Z coordinate
     * @return true if the block is solid (safe to stand on)
     */
    public static boolean isSafeBlock(World world, int x, int y, int z) {
        // Looks only at this block. The blocks above it are not checked.
        return isSolidBlock(world, x, y, z);
    }
}
