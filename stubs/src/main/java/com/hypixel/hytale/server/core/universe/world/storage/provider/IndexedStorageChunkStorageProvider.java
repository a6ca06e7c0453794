// Stand-in for the Hytale server API (com.hypixel.hytale…): region-file chunk storage (32x32 chunks a region), in memory.
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.storage.IndexedStorageFile;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class IndexedStorageChunkStorageProvider {
    public static class IndexedStorageCache {
        private final Map<Long, IndexedStorageFile> cache = new ConcurrentHashMap<>();

        // Region index (ChunkUtil.indexChunk(rx, rz)) to its open file.
        public Map<Long, IndexedStorageFile> getCache() {
            return cache;
        }
    }

    public static class IndexedStorageChunkSaver implements IChunkSaver {
        private final IndexedStorageCache cache = new IndexedStorageCache();
        private final Path folder;

        public IndexedStorageChunkSaver(Path folder) {
            this.folder = folder;
        }

        // Internal: stores a generated chunk.
        public synchronized void save(long index) {
            long region = regionOf(index);
            cache.getCache().computeIfAbsent(region, r -> new IndexedStorageFile(folder.resolve(
                    ChunkUtil.xOfChunkIndex(r) + "." + ChunkUtil.zOfChunkIndex(r) + ".region.bin"))).keys().add(index);
        }

        // Internal.
        public synchronized boolean contains(long index) {
            IndexedStorageFile file = cache.getCache().get(regionOf(index));
            return file != null && file.keys().contains(index);
        }

        @Override
        public synchronized LongList getIndexes() {
            LongList indexes = new LongArrayList();
            cache.getCache().values().forEach(file -> indexes.addAll(file.keys()));
            return indexes;
        }

        @Override
        public synchronized CompletableFuture<Void> removeHolder(int x, int z) {
            long index = ChunkUtil.indexChunk(x, z);
            IndexedStorageFile file = cache.getCache().get(regionOf(index));
            if (file != null) {
                file.keys().remove(index);
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void flush() {
        }

        private static long regionOf(long index) {
            return ChunkUtil.indexChunk(ChunkUtil.xOfChunkIndex(index) >> 5, ChunkUtil.zOfChunkIndex(index) >> 5);
        }
    }
}
