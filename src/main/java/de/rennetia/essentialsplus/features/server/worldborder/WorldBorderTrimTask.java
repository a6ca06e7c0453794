/*
 * Removes stored chunks that lie wholly outside a world border, running the work on a background
 * thread and reporting progress to the player who started it. A static map keyed by world name
 * tracks running tasks so callers can query them or flag them for cancellation; start registers
 * the task and the background job deregisters it when it ends. The job scans the saver's stored
 * chunk indexes and moves players outside the border to spawn on the world thread. It then locks
 * saving, unloads in-memory copies of the chosen chunks, removes their stored data in batches,
 * flushes, and closes and deletes cached region files left with no keys. A shared cancel flag is
 * polled between steps and per chunk, and atomic counters of deleted and skipped chunks feed the
 * progress and completion messages.
 */
package de.rennetia.essentialsplus.features.server.worldborder;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SpawnUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IndexedStorageChunkStorageProvider;
import com.hypixel.hytale.storage.IndexedStorageFile;

import de.rennetia.essentialsplus.core.languages.MessageUtils;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class WorldBorderTrimTask {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Pause after the teleport step and before saving is locked and chunks are unloaded; the
     * background thread sleeps for this long.
     */
    private static final long TELEPORT_SETTLE_DELAY_MS = 3000;
    /**
     * Upper bound on how long the background thread waits for the world-thread teleport step; on
     * timeout it logs and carries on with the trim.
     */
    private static final long SPAWN_RESOLVE_TIMEOUT_SECONDS = 10;
    /**
     * Minimum gap between progress messages; it is checked only after each chunk submission, so a
     * blocking batch join can stretch the gap.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 5000;
    /**
     * Number of removal futures collected before the loop waits for all of them; e.g. 130 chunks
     * give joins after 64 and 128 and a final join for the last 2.
     */
    private static final int DELETION_BATCH_SIZE = 64;

    /**
     * Running tasks keyed by world name; start adds the entry, the background job's finally
     * removes it, and isRunning and cancel look it up. A second start for the same name replaces
     * the entry.
     */
    private static final Map<String, WorldBorderTrimTask> activeTasks = new ConcurrentHashMap<>();

    /**
     * Shared cached pool that gives each trim a thread, reusing idle ones; the threads are
     * daemons, so they do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WorldBorderTrim");
        t.setDaemon(true);
        return t;
    });

    private final World world;
    private final WorldBorder border;
    private final PlayerRef initiator;
    /**
     * Set by cancel from any thread and polled by the background job at checkpoints, so work stops
     * at the next check rather than immediately.
     */
    private final AtomicBoolean cancelled;
    /**
     * Incremented from removal completion callbacks, which may run on other threads, hence atomic.
     */
    private final AtomicLong chunksDeleted;
    /**
     * Counts both removals that completed with an error and removals whose submission threw.
     */
    private final AtomicLong chunksSkipped;
    /**
     * Set once from the size of the scanned set and used as the denominator of progress
     * percentages.
     */
    private final AtomicLong totalChunksToTrim;

    public WorldBorderTrimTask(@Nonnull World world, @Nonnull WorldBorder border, @Nonnull PlayerRef initiator) {
        this.world = world;
        this.border = border;
        this.initiator = initiator;
        this.cancelled = new AtomicBoolean(false);
        this.chunksDeleted = new AtomicLong(0);
        this.chunksSkipped = new AtomicLong(0);
        this.totalChunksToTrim = new AtomicLong(0);
    }

    /**
     * Returns whether a trim task is currently running for the given world.
     */
    public static boolean isRunning(@Nonnull String worldName) {
        // A task counts as running from start until its background job finishes, including while
        // it waits on teleports or sleeps.
        return activeTasks.containsKey(worldName);
    }

    /**
     * Cancels a running trim task for the given world.
     */
    public static void cancel(@Nonnull String worldName) {
        WorldBorderTrimTask task = activeTasks.get(worldName);
        if (task != null) {
            // Only raises the flag; the job sends the cancelled message itself when it next
            // checks. An unknown world name does nothing.
            task.cancelled.set(true);
        }
    }

    /**
     * Calculates the number of chunks that are currently outside the world border.
     * This reads stored chunk indexes and filters by position; it does not count chunks that only exist in memory.
     *
     * @return number of stored chunks outside the border, or -1 if chunk storage is unavailable or cannot be read
     */
    public static long calculateChunksOutsideBorder(@Nonnull World world, @Nonnull WorldBorder border) {
        ChunkStore chunkStore = world.getChunkStore();
        // Returns -1 rather than 0 when there is no chunk store or saver, so callers can tell
        // nothing to trim apart from unknown.
        if (chunkStore == null) {
            return -1;
        }

        IChunkSaver chunkSaver = chunkStore.getSaver();
        if (chunkSaver == null) {
            return -1;
        }

        try {
            // Only indexes the saver reports are counted, with the same filter runTrimTask uses,
            // so the count matches the set a trim would build at that moment.
            LongList allIndexes = chunkSaver.getIndexes();
            long count = 0;
            LongListIterator indexIterator = allIndexes.iterator();

            while(indexIterator.hasNext()) {
                long chunkIndex = indexIterator.nextLong();
                int x = ChunkUtil.xOfChunkIndex(chunkIndex);
                int z = ChunkUtil.zOfChunkIndex(chunkIndex);
                if (isChunkCompletelyOutside(x, z, border)) {
                    ++count;
                }
            }

            return count;
        } catch (Exception e) {
            LOGGER.at(Level.WARNING)
                  .log("[EssentialsPlus] Failed to calculate chunks outside border for world " + world.getName() + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Determines whether a chunk lies entirely outside the border, i.e. none of its block area overlaps the border.
     */
    public static boolean isChunkCompletelyOutside(int chunkX, int chunkZ, @Nonnull WorldBorder border) {
        // Converts chunk coordinates into the chunk's block range on each axis; both border tests
        // below compare this range with the border.
        int minX = ChunkUtil.minBlock(chunkX);
        int maxX = ChunkUtil.maxBlock(chunkX);
        int minZ = ChunkUtil.minBlock(chunkZ);
        int maxZ = ChunkUtil.maxBlock(chunkZ);
        if (border instanceof SquareWorldBorder squareBorder) {
            // Separation test: the chunk is outside only if its block range lies wholly past one
            // border edge. With border minX 0, a chunk whose maxX is -1 is outside, while one
            // whose maxX equals 0 still touches the border and is kept.
            return maxX < squareBorder.getMinX() || minX > squareBorder.getMaxX() || maxZ < squareBorder.getMinZ() || minZ > squareBorder.getMaxZ();
        } else if (border instanceof RoundWorldBorder roundBorder) {
            // Clamps the circle centre into the chunk rectangle to get the chunk's nearest point
            // to the centre; squared distance is then compared with squared radius, avoiding a
            // square root.
            double closestX = Math.max(minX, Math.min(roundBorder.getCenterX(), maxX));
            double closestZ = Math.max(minZ, Math.min(roundBorder.getCenterZ(), maxZ));
            double dx = closestX - roundBorder.getCenterX();
            double dz = closestZ - roundBorder.getCenterZ();
            // Example: centre (0,0), radius 10, chunk x 32..63 and z -5..5 give closest point
            // (32,0) and distance squared 1024 > 100, so outside; a chunk containing the centre
            // gives 0 and is kept.
            return dx * dx + dz * dz > roundBorder.getRadius() * roundBorder.getRadius();
        } else {
            // Any other border type is treated as overlapping every chunk, so nothing is counted
            // or trimmed for it.
            return false;
        }
    }

    /**
     * Starts the asynchronous chunk trim operation.
     */
    public void start() {
        String worldName = this.world.getName();
        // Registered before submitting, so isRunning reports true as soon as start returns.
        activeTasks.put(worldName, this);

        executor.submit(() -> {
            try {
                this.runTrimTask();
            } catch (Exception e) {
                LOGGER.at(Level.WARNING)
                      .log("[EssentialsPlus] Error during world border trim for " + worldName + ": " + e.getMessage());
                e.printStackTrace();
                MessageUtils.sendTranslated(this.initiator,
                      "essentialsplus.worldborder.trim.error",
                      Map.of("{world}", worldName));
            } finally {
                // Runs on every exit of the job, so the world is free for a new trim afterwards.
                activeTasks.remove(worldName);
            }
        });
    }

    /**
     * Runs on an executor thread and performs the whole trim in order: scan, teleport, settle,
     * lock saving, unload, delete in batches, flush, region cleanup, unlock, report. Each early
     * return sends its own message, except for interrupts.
     */
    private void runTrimTask() {
        String worldName = this.world.getName();
        ChunkStore chunkStore = this.world.getChunkStore();
        // A missing store or saver ends the run with a no-storage message before anything is
        // changed.
        if (chunkStore == null) {
            MessageUtils.sendTranslated(this.initiator,
                  "essentialsplus.worldborder.trim.error.no_storage",
                  Map.of("{world}", worldName));
            return;
        }

        IChunkSaver chunkSaver = chunkStore.getSaver();
        if (chunkSaver == null) {
            MessageUtils.sendTranslated(this.initiator,
                  "essentialsplus.worldborder.trim.error.no_storage",
                  Map.of("{world}", worldName));
            return;
        }

        LongSet chunksToDelete;
        try {
            LongList allIndexes = chunkSaver.getIndexes();
            chunksToDelete = new LongOpenHashSet();
            LongListIterator indexIterator = allIndexes.iterator();

            while(indexIterator.hasNext()) {
                long chunkIndex = indexIterator.nextLong();
                // Cancellation is checked per index during the scan, so a long index list can be
                // abandoned before any player is moved.
                if (this.cancelled.get()) {
                    this.sendCancelledMessage();
                    return;
                }

                int x = ChunkUtil.xOfChunkIndex(chunkIndex);
                int z = ChunkUtil.zOfChunkIndex(chunkIndex);
                if (isChunkCompletelyOutside(x, z, this.border)) {
                    chunksToDelete.add(chunkIndex);
                }
            }
        } catch (Exception e) {
            // Scan failures abort before any teleport or deletion, leaving the world untouched.
            LOGGER.at(Level.WARNING)
                  .log("[EssentialsPlus] Failed to read chunk indexes for world " + worldName + ": " + e.getMessage());
            MessageUtils.sendTranslated(this.initiator,
                  "essentialsplus.worldborder.trim.error",
                  Map.of("{world}", worldName));
            return;
        }

        // With nothing to trim, the initiator is told so and no player is moved.
        if (chunksToDelete.isEmpty()) {
            MessageUtils.sendTranslated(this.initiator,
                  "essentialsplus.worldborder.trim.no_chunks",
                  Map.of("{world}", worldName));
            return;
        }

        this.totalChunksToTrim.set(chunksToDelete.size());
        if (this.cancelled.get()) {
            this.sendCancelledMessage();
            return;
        }

        // Players outside the border are moved before their chunks are unloaded and deleted; this
        // call returns once teleports finish, fail or time out.
        this.teleportPlayersToSpawn();

        try {
            // Settle time after teleports; an interrupt here returns without a message, and the
            // finally in start still deregisters the task.
            Thread.sleep(TELEPORT_SETTLE_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }

        if (this.cancelled.get()) {
            this.sendCancelledMessage();
            return;
        }

        // Saving is locked before the save queue is cleared and stays locked until the finally
        // below, which runs on every exit from the try, including interrupt returns and
        // cancellation.
        this.world.lockSaving();

        Store<ChunkStore> store = chunkStore.getStore();
        ChunkSavingSystems.Data data = (ChunkSavingSystems.Data) store.getResource(ChunkStore.SAVE_RESOURCE);

        data.clearSaveQueue();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Locked chunk saving for world " + worldName + " during trim operation.");

        try {
            // Loaded copies are removed on the world thread first, so in-memory chunks are dropped
            // before their stored data is removed.
            this.forceUnloadOutsideChunks(chunkStore, chunksToDelete);

            try {
                // One-second pause after unloading before removals start; an interrupt returns
                // here, but the finally still unlocks saving.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            if (this.cancelled.get()) {
                this.sendCancelledMessage();
                return;
            }

            long lastProgressUpdate = System.currentTimeMillis();
            List<CompletableFuture<Void>> pendingDeletions = new ArrayList<>();
            int batchCount = 0;
            LongIterator chunkIterator = chunksToDelete.iterator();

            // Cancelling breaks out of this loop, but submitted removals are still awaited,
            // flushed and region-cleaned before the cancelled message, so its chunk count reflects
            // completed removals.
            while(chunkIterator.hasNext()) {
                long chunkIndex = chunkIterator.nextLong();
                if (this.cancelled.get()) {
                    break;
                }

                int x = ChunkUtil.xOfChunkIndex(chunkIndex);
                int z = ChunkUtil.zOfChunkIndex(chunkIndex);

                try {
                    // The callback counts success or failure per chunk; exceptionally then turns a
                    // failure into null, so the batch join below does not throw and one bad chunk
                    // does not stop the rest.
                    CompletableFuture<Void> deletionFuture = chunkSaver.removeHolder(x, z).whenComplete((result, throwable) -> {
                        if (throwable != null) {
                            this.chunksSkipped.incrementAndGet();
                            LOGGER.at(Level.WARNING)
                                  .log("[EssentialsPlus] Failed to delete chunk (" + x + ", " + z + ") in world " + worldName + ": " + throwable.getMessage());
                        } else {
                            this.chunksDeleted.incrementAndGet();
                        }
                    }).exceptionally(ignored -> null);
                    pendingDeletions.add(deletionFuture);
                    ++batchCount;
                    // Every DELETION_BATCH_SIZE successful submissions the thread blocks until
                    // that batch completes, bounding the number of removals in flight.
                    if (batchCount >= DELETION_BATCH_SIZE) {
                        CompletableFuture<Void> batch = CompletableFuture.allOf(pendingDeletions.toArray(CompletableFuture[]::new));
                        batch.join();
                        pendingDeletions.clear();
                        batchCount = 0;
                    }
                } catch (Exception e) {
                    // A submission that throws is counted as skipped and the loop moves on to the
                    // next chunk.
                    this.chunksSkipped.incrementAndGet();
                    LOGGER.at(Level.WARNING)
                          .log("[EssentialsPlus] Failed to submit chunk deletion (" + x + ", " + z + ") in world " + worldName + ": " + e.getMessage());
                }

                long now = System.currentTimeMillis();
                // The percentage sent counts only finished removals, so it lags behind the
                // submissions made so far.
                if (now - lastProgressUpdate >= PROGRESS_UPDATE_INTERVAL_MS) {
                    this.sendProgressUpdate();
                    lastProgressUpdate = now;
                }
            }

            // Waits for the remainder below a full batch so the counters are final before flushing
            // and reporting.
            if (!pendingDeletions.isEmpty()) {
                CompletableFuture<Void> finalBatch = CompletableFuture.allOf(pendingDeletions.toArray(CompletableFuture[]::new));
                finalBatch.join();
            }

            try {
                // A flush failure is only logged; region cleanup and the completion message still
                // follow.
                chunkSaver.flush();
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to flush chunk saver for world " + worldName + ": " + e.getMessage());
            }

            // Runs after the flush, and only region files that held trimmed chunks are inspected.
            this.deleteEmptyRegionFiles(chunkSaver, chunksToDelete, worldName);
        } finally {
            this.world.unlockSaving();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Unlocked chunk saving for world " + worldName + " after trim operation.");
        }

        // The cancelled message is sent after saving is unlocked, even when cancel arrived during
        // the last batch.
        if (this.cancelled.get()) {
            this.sendCancelledMessage();
        } else {
            // The final progress line comes before the completion message; with skipped chunks it
            // stays below 100%, e.g. 590 deleted of 600 shows 98.3.
            this.sendProgressUpdate();
            MessageUtils.sendTranslated(
                    this.initiator, "essentialsplus.worldborder.trim.complete",
                    Map.of(
                            "{world}", worldName,
                            "{chunks}", String.valueOf(this.chunksDeleted.get())
                    )
            );

            long skipped = this.chunksSkipped.get();
            if (skipped > 0L) {
                MessageUtils.sendTranslated(this.initiator, "essentialsplus.worldborder.trim.skipped",
                        Map.of("{chunks}", String.valueOf(skipped)));
            }
        }
    }

    /**
     * Runs the player scan on the world thread via world.execute and blocks the background thread
     * on playersSettled until teleports are reported or the timeout passes; no exception reaches
     * the caller.
     */
    private void teleportPlayersToSpawn() {
        String worldName = this.world.getName();
        CompletableFuture<Void> playersSettled = new CompletableFuture<>();
        this.world.execute(() -> {
            try {
                // Without a spawn provider no player is moved and the wait ends at once.
                if (this.world.getWorldConfig().getSpawnProvider() == null) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot teleport players to spawn during trim: no spawn provider for world " + worldName);
                    playersSettled.complete(null);
                    return;
                }

                Store<EntityStore> entityStore = this.world.getEntityStore().getStore();
                List<CompletableFuture<Void>> teleports = new ArrayList<>();
                // Incremented from teleport callbacks, which may run after this lambda has
                // returned.
                AtomicInteger teleportCount = new AtomicInteger();
                Iterator playerIterator = this.world.getPlayerRefs().iterator();

                // The inner loop skips player refs whose entity reference is null or invalid; each
                // pass of the outer loop handles one valid player.
                while(true) {
                    PlayerRef playerRef;
                    Ref entityRef;
                    while(true) {
                        if (!playerIterator.hasNext()) {
                            // Once players run out, waits for all teleports, then reports the
                            // count and ends the wait; with no teleports allOf completes at once.
                            // whenComplete ignores the throwable, so failed teleports still let
                            // the wait end normally.
                            CompletableFuture.allOf((CompletableFuture[])teleports.toArray((size) -> {
                                return new CompletableFuture[size];
                            })).whenComplete((result, throwable) -> {
                                if (teleportCount.get() > 0) {
                                    MessageUtils.sendTranslated(this.initiator, "essentialsplus.worldborder.trim.teleporting_players", Map.of("{count}", String.valueOf(teleportCount.get())));
                                }

                                playersSettled.complete(null);
                            });
                            return;
                        }

                        playerRef = (PlayerRef)playerIterator.next();
                        entityRef = playerRef.getReference();
                        if (entityRef != null && entityRef.isValid()) {
                            break;
                        }
                    }

                    TransformComponent transformComponent = (TransformComponent)entityStore.getComponent(entityRef, TransformComponent.getComponentType());
                    // Players without a transform component are skipped.
                    if (transformComponent != null) {
                        double px = transformComponent.getTransform().getPosition().x;
                        double pz = transformComponent.getTransform().getPosition().z;
                        // Players are tested with the border's own isInside, not the chunk test,
                        // so a player outside the border is moved even when standing in a chunk
                        // that is kept.
                        if (this.border.isInside(px, pz)) {
                            continue;
                        }

                        // The spawn is resolved per player UUID and the teleport applied once
                        // resolved; the callback messages the player and counts the teleport.
                        CompletableFuture<Transform> resolvedSpawn = SpawnUtil.resolveSpawnPoint(this.world, playerRef.getUuid());
                        // Effectively final copy of the loop variable so the callback can capture
                        // it.
                        PlayerRef teleportedPlayer = playerRef;
                        teleports.add(SpawnUtil.teleportWhenResolved(resolvedSpawn, entityRef, this.world, this.world, spawnTransform -> {
                            MessageUtils.sendTranslated(
                                    teleportedPlayer,
                                    "essentialsplus.worldborder.trim.teleported"
                            );
                            teleportCount.incrementAndGet();
                        }));
                    }
                }
            } catch (Exception e) {
                // Errors in the scan complete the wait exceptionally, which the caller logs as a
                // teleport failure.
                playersSettled.completeExceptionally(e);
            }
        });

        try {
            // A timeout only stops the waiting; teleports already started may still complete while
            // the trim proceeds.
            playersSettled.get(SPAWN_RESOLVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller's next Thread.sleep then throws at once and
            // ends the run.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            LOGGER.at(Level.WARNING)
                  .log("[EssentialsPlus] Timed out resolving the spawn for players outside the border during trim in world " + worldName);
        } catch (ExecutionException e) {
            LOGGER.at(Level.WARNING)
                  .withCause(e.getCause())
                  .log("[EssentialsPlus] Failed to teleport players to spawn during trim in world " + worldName);
        }
    }

    /**
     * Removes loaded chunk entities for the chosen indexes on the world thread and blocks until
     * done; chunks with no valid reference are skipped.
     */
    private void forceUnloadOutsideChunks(@Nonnull ChunkStore chunkStore, @Nonnull LongSet chunksToDelete) {
        CompletableFuture<Void> unloadFuture = new CompletableFuture<>();

        this.world.execute(() -> {
            try {
                int unloadedCount = 0;
                LongIterator chunkIterator = chunksToDelete.iterator();

                while(chunkIterator.hasNext()) {
                    long chunkIndex = chunkIterator.nextLong();
                    // Cancellation stops unloading midway; the caller checks the flag again after
                    // its pause.
                    if (this.cancelled.get()) {
                        break;
                    }

                    Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
                    if (chunkRef != null && chunkRef.isValid()) {
                        try {
                            chunkStore.remove(chunkRef, RemoveReason.REMOVE);
                            ++unloadedCount;
                        } catch (Exception e) {
                            // A per-chunk failure is logged at FINEST and the loop continues with
                            // the next chunk.
                            LOGGER.at(Level.FINEST).log("[EssentialsPlus] Could not force-unload chunk " + chunkIndex + " in world " + this.world.getName() + ": " + e.getMessage());
                        }
                    }
                }

                LOGGER.at(Level.INFO).log("[EssentialsPlus] Force-unloaded " + unloadedCount + " in-memory chunks outside border in world " + this.world.getName());
                unloadFuture.complete(null);
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error during force-unload for world " + this.world.getName() + ": " + e.getMessage());
                unloadFuture.completeExceptionally(e);
            }
        });

        try {
            // Any failure or exceptional completion is logged and the trim continues with
            // deletion.
            unloadFuture.join();
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to wait for chunk unloading in world " + this.world.getName() + ": " + e.getMessage());
        }
    }

    /**
     * After trimming chunks from their IndexedStorage files, some region files may be left empty.
     * This method closes and deletes those empty region files.
     */
    private void deleteEmptyRegionFiles(@Nonnull IChunkSaver chunkSaver, @Nonnull LongSet chunksToDelete, @Nonnull String worldName) {
        // Cleanup applies only to the indexed-storage saver; with other savers any emptied files
        // stay.
        if (!(chunkSaver instanceof IndexedStorageChunkStorageProvider.IndexedStorageChunkSaver)) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] World " + worldName + " does not use IndexedStorage — skipping region file cleanup.");
            return;
        }

        IndexedStorageChunkStorageProvider.IndexedStorageCache cache;
        try {
            // The saver's private cache field is read by reflection; if that fails, cleanup is
            // skipped and the chunk removals already made stand.
            Field cacheField = IndexedStorageChunkStorageProvider.IndexedStorageChunkSaver.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            cache = (IndexedStorageChunkStorageProvider.IndexedStorageCache) cacheField.get(chunkSaver);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Could not access IndexedStorageCache via reflection for world " + worldName + ": " + e.getMessage());
            return;
        }

        if (cache == null) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] IndexedStorageCache is null for world " + worldName + " — cannot clean up empty region files.");
            return;
        }

        LongSet regionIndexesAffected = new LongOpenHashSet();
        LongIterator chunkIterator = chunksToDelete.iterator();

        while(chunkIterator.hasNext()) {
            long chunkIndex = chunkIterator.nextLong();
            int x = ChunkUtil.xOfChunkIndex(chunkIndex);
            int z = ChunkUtil.zOfChunkIndex(chunkIndex);
            // A region holds 32x32 chunks
            int rx = x >> 5;
            int rz = z >> 5;
            // Region coordinates are packed with the chunk-index packing, so xOfChunkIndex and
            // zOfChunkIndex unpack them below.
            regionIndexesAffected.add(ChunkUtil.indexChunk(rx, rz));
        }

        int deletedRegions = 0;
        int failedRegions = 0;

        LongIterator regionIterator = regionIndexesAffected.iterator();

        while(regionIterator.hasNext()) {
            long regionIndex = regionIterator.nextLong();
            int regionX = ChunkUtil.xOfChunkIndex(regionIndex);
            int regionZ = ChunkUtil.zOfChunkIndex(regionIndex);
            // Only region files currently held in the cache are checked; regions absent from the
            // cache are left on disk.
            IndexedStorageFile regionFile = (IndexedStorageFile) cache.getCache().get(ChunkUtil.indexChunk(regionX, regionZ));
            if (regionFile != null) {
                try {
                    // A region is deleted only when it holds no keys at all, so a region with any
                    // kept chunk stays.
                    if (regionFile.keys().isEmpty()) {
                        Path regionPath = regionFile.getPath();

                        try {
                            // If closing fails, the file is counted as failed and is neither
                            // dropped from the cache nor deleted.
                            regionFile.close();
                        } catch (Exception e) {
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to close empty region file " + regionPath + " in world " + worldName + ": " + e.getMessage());
                            ++failedRegions;
                            continue;
                        }

                        // Dropped from the cache before the file is deleted, so the cache no
                        // longer hands out the closed file.
                        cache.getCache().remove(regionIndex);

                        try {
                            // deleteIfExists also counts a region as deleted when the path was
                            // already gone.
                            Files.deleteIfExists(regionPath);
                            ++deletedRegions;
                            LOGGER.at(Level.FINE).log("[EssentialsPlus] Deleted empty region file: " + regionPath);
                        } catch (Exception e) {
                            ++failedRegions;
                            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to delete empty region file " + regionPath + " in world " + worldName + ": " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // Errors reading keys or the path count as failed, and the next region is
                    // still checked.
                    ++failedRegions;
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error inspecting region file (" + regionX + ", " + regionZ + ") in world " + worldName + ": " + e.getMessage());
                }
            }
        }

        // The summary is logged only when something was deleted or failed.
        if (deletedRegions > 0 || failedRegions > 0) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Region file cleanup for world " + worldName + ": deleted " + deletedRegions + " empty region files" + (failedRegions > 0 ? ", " + failedRegions + " failed" : ""));
        }
    }

    private void sendProgressUpdate() {
        long deleted = this.chunksDeleted.get();
        long total = this.totalChunksToTrim.get();
        // Uses deleted chunks only; e.g. 150 of 600 gives 25.0, and a zero total gives 0.0 instead
        // of dividing by zero.
        double progress = total > 0L ? (double)deleted / (double)total * 100.0 : 0.0;
        // Counts are formatted with grouping separators, e.g. 1,234, and the percentage with one
        // decimal.
        MessageUtils.sendTranslated(
                this.initiator,
                "essentialsplus.worldborder.trim.progress",
                Map.of(
                        "{progress}", String.format("%.1f", progress),
                        "{chunks}", String.format("%,d", deleted),
                        "{total}", String.format("%,d", total)
                )
        );
    }

    private void sendCancelledMessage() {
        // Reports the chunks removed so far, which can be nonzero when cancel came during
        // deletion.
        MessageUtils.sendTranslated(
                this.initiator,
                "essentialsplus.worldborder.trim.cancelled",
                Map.of(
                        "{world}", this.world.getName(),
                        "{chunks}", String.valueOf(this.chunksDeleted.get())
                )
        );
    }
}
