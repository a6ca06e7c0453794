// Stand-in for the Hytale server API (com.hypixel.hytale…): chunk coordinates (32-block chunks) and chunk index packing.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private static final int SIZE_BITS = 5;

    private ChunkUtil() {
    }

    public static long indexChunk(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    public static int chunkCoordinate(int block) {
        return block >> SIZE_BITS;
    }

    public static int minBlock(int chunk) {
        return chunk << SIZE_BITS;
    }

    public static int maxBlock(int chunk) {
        return minBlock(chunk) + (1 << SIZE_BITS) - 1;
    }
}
