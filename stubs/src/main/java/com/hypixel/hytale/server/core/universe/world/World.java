// Stand-in for the Hytale server API (com.hypixel.hytale…): one world with its own thread, entity store, chunk store and
// a flat terrain (Rock_Stone at y 0..63, air above and below) whose blocks can be set.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class World {
    private static final int GROUND_HEIGHT = 63;
    private static final int STONE = BlockType.getAssetMap().getIndexOrDefault("Rock_Stone", 0);

    private final String name;
    private final WorldConfig worldConfig;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final Map<BlockPos, Integer> blocks = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object idle = new Object();
    private final Thread thread;
    private volatile boolean alive = true;
    private int pending;

    private record BlockPos(int x, int y, int z) {
    }

    // Internal: Universe.addWorld creates worlds.
    public World(String name) {
        this.name = name;
        this.worldConfig = new WorldConfig(name);
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        chunkStore.loadAround(0, 0, 2);
        this.thread = new Thread(this::loop, "World-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return Universe.get().getPlayers().stream().filter(p -> worldConfig.getUuid().equals(p.getWorldUuid())).toList();
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    // Chunks are stored when generated (ChunkStore), so there is no saving to pause.
    public void lockSaving() {
    }

    public void unlockSaving() {
    }

    // Queues the task on the world thread (from any thread, also from the world thread itself).
    public void execute(Runnable task) {
        if (!alive) {
            return;
        }
        synchronized (idle) {
            pending++;
        }
        queue.add(task);
    }

    // Internal: blocks until every queued task has run (at most 10 s); no-op on the world thread.
    public void awaitIdle() {
        if (isInThread()) {
            return;
        }
        long deadline = System.currentTimeMillis() + 10_000;
        synchronized (idle) {
            while (pending > 0 && thread.isAlive()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                try {
                    idle.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Internal: stops the thread once the queued tasks have run.
    public void shutdown() {
        alive = false;
    }

    // Internal: block id (index into BlockType's asset map) at the position.
    public int getBlock(int x, int y, int z) {
        Integer block = blocks.get(new BlockPos(x, y, z));
        if (block != null) {
            return block;
        }
        return y >= 0 && y <= GROUND_HEIGHT ? STONE : 0;
    }

    // Internal: sets the block; false for an unknown block id.
    public boolean setBlock(int x, int y, int z, String blockId) {
        int block = BlockType.getAssetMap().getIndexOrDefault(blockId, -1);
        if (block < 0) {
            return false;
        }
        blocks.put(new BlockPos(x, y, z), block);
        return true;
    }

    private void loop() {
        while (alive || !queue.isEmpty()) {
            Runnable task;
            try {
                task = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (task == null) {
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            synchronized (idle) {
                pending--;
                idle.notifyAll();
            }
        }
        synchronized (idle) {
            idle.notifyAll();
        }
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
