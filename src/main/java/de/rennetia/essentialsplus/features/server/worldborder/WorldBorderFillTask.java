package de.rennetia.essentialsplus.features.server.worldborder;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Async task to generate all chunks inside a world border.
 *
 * <p>This task uses the Hytale API to asynchronously load/generate all chunks
 * within the configured world border. It runs in a background thread and sends
 * progress updates to the initiator.</p>
 */
public class WorldBorderFillTask {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Number of chunks to batch for concurrent generation */
    private static final int BATCH_SIZE = 64;

    /** Interval for sending progress updates (ms) */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 5000;

    /** Map of world names to their active fill tasks */
    private static final Map<String, WorldBorderFillTask> activeTasks = new ConcurrentHashMap<>();

    /** Shared executor for all fill tasks */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WorldBorderFill");
        t.setDaemon(true);
        return t;
    });

    private final World world;
    private final WorldBorder border;
    private final PlayerRef initiator;
    private final AtomicBoolean cancelled;
    private final AtomicLong chunksGenerated;
    private final AtomicLong totalChunks;

    /**
     * Creates a new world border fill task.
     *
     * @param world The world to fill
     * @param border The world border configuration
     * @param initiator The player who initiated the task
     */
    public WorldBorderFillTask(@Nonnull World world,
                               @Nonnull WorldBorder border,
                               @Nonnull PlayerRef initiator) {
        this.world = world;
        this.border = border;
        this.initiator = initiator;
        this.cancelled = new AtomicBoolean(false);
        this.chunksGenerated = new AtomicLong(0);
        this.totalChunks = new AtomicLong(0);
    }

    /**
     * Checks if a fill task is currently running for the given world.
     *
     * @param worldName The world name
     * @return true if a task is running
     */
    public static boolean isRunning(@Nonnull String worldName) {
        return activeTasks.containsKey(worldName);
    }

    /**
     * Cancels any running fill task for the given world.
     *
     * @param worldName The world name
     */
    public static void cancel(@Nonnull String worldName) {
        WorldBorderFillTask task = activeTasks.get(worldName);
        if (task != null) {
            task.cancelled.set(true);
        }
    }

    /**
     * Starts the fill task asynchronously.
     */
    public void start() {
        String worldName = world.getName();
        activeTasks.put(worldName, this);

        executor.submit(() -> {
            try {
                runFillTask();
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error during world border fill for " + worldName + ": " + e.getMessage());
                e.printStackTrace();
                MessageUtils.sendTranslated(initiator, "essentialsplus.worldborder.fill.error",
                        Map.of("{world}", worldName));
            } finally {
                activeTasks.remove(worldName);
            }
        });
    }

    /**
     * Main task execution logic.
     */
    private void runFillTask() {
        String worldName = world.getName();

        // Calculate chunk bounds and generate
        if (border instanceof RoundWorldBorder round) {
            fillRound(round);
        } else if (border instanceof SquareWorldBorder square) {
            fillSquare(square);
        }

        // Send completion message
        if (cancelled.get()) {
            MessageUtils.sendTranslated(initiator, "essentialsplus.worldborder.fill.cancelled",
                    Map.of("{world}", worldName, "{chunks}", String.valueOf(chunksGenerated.get())));
        } else {
            MessageUtils.sendTranslated(initiator, "essentialsplus.worldborder.fill.complete",
                    Map.of("{world}", worldName, "{chunks}", String.valueOf(chunksGenerated.get())));
        }
    }

    /**
     * Fills a round world border by iterating over chunks within the radius.
     * Only counts and generates chunks that actually intersect with the round area.
     */
    private void fillRound(@Nonnull RoundWorldBorder round) {
        double centerX = round.getCenterX();
        double centerZ = round.getCenterZ();
        double radius = round.getRadius();
        double rSq = radius * radius;

        // Get chunk bounds for square bounding box of the circle
        int minChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(centerX - radius));
        int maxChunkX = ChunkUtil.chunkCoordinate((int) Math.ceil(centerX + radius));
        int minChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(centerZ - radius));
        int maxChunkZ = ChunkUtil.chunkCoordinate((int) Math.ceil(centerZ + radius));

        // Count only chunks that actually intersect with the round area
        long estimatedChunks = 0;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (isChunkInsideRound(chunkX, chunkZ, centerX, centerZ, rSq)) {
                    estimatedChunks++;
                }
            }
        }
        totalChunks.set(estimatedChunks);

        // Generate chunks that intersect with the round area
        CompletableFuture<?>[] batch = new CompletableFuture[BATCH_SIZE];
        int batchIndex = 0;
        long lastProgressUpdate = System.currentTimeMillis();

        for (int chunkX = minChunkX; chunkX <= maxChunkX && !cancelled.get(); chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ && !cancelled.get(); chunkZ++) {
                if (isChunkInsideRound(chunkX, chunkZ, centerX, centerZ, rSq)) {
                    batch[batchIndex++] = generateChunk(chunkX, chunkZ);

                    // Wait for batch completion
                    if (batchIndex >= BATCH_SIZE) {
                        awaitBatch(batch, batchIndex);
                        batchIndex = 0;
                    }

                    // Send progress updates
                    long now = System.currentTimeMillis();
                    if (now - lastProgressUpdate >= PROGRESS_UPDATE_INTERVAL_MS) {
                        sendProgressUpdate();
                        lastProgressUpdate = System.currentTimeMillis();
                    }
                }
            }
        }

        // Wait for remaining chunks
        if (batchIndex > 0) {
            awaitBatch(batch, batchIndex);
        }
    }

    /**
     * Checks if a chunk intersects with a round area.
     */
    private static boolean isChunkInsideRound(int chunkX, int chunkZ, double centerX, double centerZ, double rSq) {
        int minX = ChunkUtil.minBlock(chunkX);
        int maxX = ChunkUtil.maxBlock(chunkX);
        int minZ = ChunkUtil.minBlock(chunkZ);
        int maxZ = ChunkUtil.maxBlock(chunkZ);

        // Find closest point on chunk bounds to circle center
        // If this point is inside the circle, the chunk intersects
        double closestX = Math.max(minX, Math.min(centerX, maxX));
        double closestZ = Math.max(minZ, Math.min(centerZ, maxZ));
        double dx = closestX - centerX;
        double dz = closestZ - centerZ;
        return (dx * dx + dz * dz) <= rSq;
    }

    /**
     * Fills a square world border by iterating over chunks within the bounds.
     */
    private void fillSquare(@Nonnull SquareWorldBorder square) {
        double minX = square.getMinX();
        double maxX = square.getMaxX();
        double minZ = square.getMinZ();
        double maxZ = square.getMaxZ();

        // Get chunk bounds using ChunkUtil
        int minChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(minX));
        int maxChunkX = ChunkUtil.chunkCoordinate((int) Math.ceil(maxX));
        int minChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(minZ));
        int maxChunkZ = ChunkUtil.chunkCoordinate((int) Math.ceil(maxZ));

        long estimatedChunks = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        totalChunks.set(estimatedChunks);

        CompletableFuture<?>[] batch = new CompletableFuture[BATCH_SIZE];
        int batchIndex = 0;
        long lastProgressUpdate = System.currentTimeMillis();

        for (int chunkX = minChunkX; chunkX <= maxChunkX && !cancelled.get(); chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ && !cancelled.get(); chunkZ++) {
                batch[batchIndex++] = generateChunk(chunkX, chunkZ);

                // Wait for batch completion
                if (batchIndex >= BATCH_SIZE) {
                    awaitBatch(batch, batchIndex);
                    batchIndex = 0;
                }

                // Send progress updates
                long now = System.currentTimeMillis();
                if (now - lastProgressUpdate >= PROGRESS_UPDATE_INTERVAL_MS) {
                    sendProgressUpdate();
                    lastProgressUpdate = System.currentTimeMillis();
                }
            }
        }

        // Wait for remaining chunks
        if (batchIndex > 0) {
            awaitBatch(batch, batchIndex);
        }
    }

    /**
     * Initiates chunk generation for the given chunk coordinates.
     *
     * <p>This method requests the chunk reference asynchronously from the world's chunk store,
     * which loads or generates the chunk. The returned reference is not released here.</p>
     *
     * @param chunkX The chunk X coordinate
     * @param chunkZ The chunk Z coordinate
     * @return A CompletableFuture that completes when the chunk has been generated
     */
    @Nonnull
    private CompletableFuture<?> generateChunk(int chunkX, int chunkZ) {
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);

        // getChunkReferenceAsync triggers chunk generation if the chunk doesn't exist
        return world.getChunkStore().getChunkReferenceAsync(chunkIndex)
                .whenComplete((ref, throwable) -> {
                    if (throwable != null) {
                        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to generate chunk (" + chunkX + ", " + chunkZ + ") in world " + world.getName() + ": " + throwable.getMessage());
                    } else {
                        chunksGenerated.incrementAndGet();
                    }
                });
    }

    /**
     * Waits for a batch of chunk generation futures to complete.
     */
    private void awaitBatch(@Nonnull CompletableFuture<?>[] batch, int batchCount) {
        try {
            CompletableFuture.allOf(Arrays.copyOf(batch, batchCount)).join();
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error awaiting chunk generation batch: " + e.getMessage());
        }
    }

    /**
     * Sends a progress update message to the initiator.
     */
    private void sendProgressUpdate() {
        long generated = chunksGenerated.get();
        long total = totalChunks.get();
        double percentage = total > 0 ? (double) generated / total * 100.0 : 0.0;

        MessageUtils.sendTranslated(initiator, "essentialsplus.worldborder.fill.progress",
                Map.of("{progress}", String.format("%.1f", percentage),
                       "{chunks}", String.format("%,d", generated),
                       "{total}", String.format("%,d", total)));
    }
}
