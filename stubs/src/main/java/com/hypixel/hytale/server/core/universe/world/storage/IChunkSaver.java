// Stand-in for the Hytale server API (com.hypixel.hytale…): persistent chunk storage of a world.
package com.hypixel.hytale.server.core.universe.world.storage;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.concurrent.CompletableFuture;

public interface IChunkSaver {
    LongList getIndexes();

    CompletableFuture<Void> removeHolder(int x, int z);

    void flush();
}
