// Stand-in for the Hytale server API (com.hypixel.hytale…): fluid lookups in a world's blocks.
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class WorldUtil {
    public static int getFluidIdAtPosition(ChunkStore chunkStore, int x, int y, int z) {
        BlockType block = BlockType.getAssetMap().getAsset(chunkStore.getWorld().getBlock(x, y, z));
        return block == null ? 0 : Fluid.getAssetMap().getIndexOrDefault(block.getId(), 0);
    }
}
