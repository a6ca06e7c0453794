// Stand-in for the Hytale server API (com.hypixel.hytale…): chunk-store component of a 32-block chunk section.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>(BlockSection.class);
    private final World world;

    public BlockSection(World world) {
        this.world = world;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    // Block id (index into BlockType's asset map) at world block coordinates.
    public int get(int x, int y, int z) {
        return world.getBlock(x, y, z);
    }
}
