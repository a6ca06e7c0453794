// Stand-in for the Hytale server API (com.hypixel.hytale…): one region file of stored chunks (kept in memory here).
package com.hypixel.hytale.storage;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;

public class IndexedStorageFile implements AutoCloseable {
    private final Path path;
    private final LongSet keys = new LongOpenHashSet();

    public IndexedStorageFile(Path path) {
        this.path = path;
    }

    // The chunk indexes stored in this file.
    public LongSet keys() {
        return keys;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() {
    }
}
