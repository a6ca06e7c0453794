// Stand-in for the Hytale server API (com.hypixel.hytale…): a world's chunks: loaded (entities with one BlockSection per
// 32-block section, y 0..319) and stored (every generated chunk). Plain, in memory, usable from any thread.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IndexedStorageChunkStorageProvider.IndexedStorageChunkSaver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ChunkStore {
    public static final ResourceType<ChunkStore, ChunkSavingSystems.Data> SAVE_RESOURCE = new ResourceType<>();
    private static final int SECTIONS = 10;
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this, null);
    private final IndexedStorageChunkSaver saver;
    // chunk index -> [chunk ref, section 0 ref, ..., section 9 ref]
    private final Map<Long, List<Ref<ChunkStore>>> loaded = new HashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.saver = new IndexedStorageChunkSaver(Path.of("universe", "worlds", world.getName(), "chunks"));
        store.putResource(SAVE_RESOURCE, new ChunkSavingSystems.Data());
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public IChunkSaver getSaver() {
        return saver;
    }

    // Internal.
    public World getWorld() {
        return world;
    }

    public synchronized Ref<ChunkStore> getChunkReference(long index) {
        List<Ref<ChunkStore>> refs = loaded.get(index);
        return refs == null ? null : refs.get(0);
    }

    // Loads the chunk, generating (and storing) it first if it never was.
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return CompletableFuture.completedFuture(load(index).get(0));
    }

    public synchronized Ref<ChunkStore> getChunkSectionReference(int x, int y, int z) {
        List<Ref<ChunkStore>> refs = loaded.get(ChunkUtil.indexChunk(x, z));
        return refs == null || y < 0 || y >= SECTIONS ? null : refs.get(y + 1);
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z, int flags) {
        load(ChunkUtil.indexChunk(x, z));
        return CompletableFuture.completedFuture(getChunkSectionReference(x, y, z));
    }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return getChunkSectionReference(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z));
    }

    // Unloads the chunk of that ref (it stays stored).
    public synchronized void remove(Ref<ChunkStore> ref, RemoveReason reason) {
        loaded.values().removeIf(refs -> {
            if (refs.get(0) != ref) {
                return false;
            }
            refs.forEach(store::removeEntity);
            return true;
        });
    }

    // Internal: loads every chunk within radius chunks of the block column.
    public void loadAround(int blockX, int blockZ, int radius) {
        int cx = ChunkUtil.chunkCoordinate(blockX);
        int cz = ChunkUtil.chunkCoordinate(blockZ);
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                load(ChunkUtil.indexChunk(x, z));
            }
        }
    }

    private synchronized List<Ref<ChunkStore>> load(long index) {
        List<Ref<ChunkStore>> refs = loaded.get(index);
        if (refs == null) {
            refs = new ArrayList<>();
            refs.add(store.addEntity());
            for (int y = 0; y < SECTIONS; y++) {
                Ref<ChunkStore> section = store.addEntity();
                store.addComponent(section, BlockSection.getComponentType(), new BlockSection(world));
                refs.add(section);
            }
            loaded.put(index, refs);
            if (!saver.contains(index)) {
                saver.save(index);
            }
        }
        return refs;
    }
}
