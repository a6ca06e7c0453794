/*
 * Teleports a player to a random surface spot at a distance between two radii from either the
 * player or the target world's primary spawn. execute picks the world: the argument, else the
 * current one, else a configured default when the chosen world is not enabled. executeRtpForPlayer
 * resolves the center and radii, then hops threads. The search runs on the target world and warmup
 * interception on the player's world. The safe teleport is built on the target world, and the
 * event plus Teleport component are handled on the player's world. findRandomSafeLocationAsync
 * tries random columns up to the check limit, loading unloaded ones asynchronously, and
 * findHighestSolidBlock judges each column.
 */
package de.rennetia.essentialsplus.features.teleportation.rtp.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.rtp.commands.variants.RtpOtherCommand;

import java.util.Random;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

/**
 * Command to teleport to a random location within configured radius.
 */
public class CommandRtp extends AbstractPlayerCommand {

    /**
     * One generator per command instance, shared by every search this command starts.
     */
    private final Random random = new Random();

    /**
     * Optional arguments; each get returns null when the player leaves it out.
     */
    @Nonnull
    private final OptionalArg<World> worldArg = withOptionalArg("world",
            "Target world for RTP", ArgTypes.WORLD);

    @Nonnull
    private final OptionalArg<Integer> minRadiusArg = withOptionalArg("minRadius",
            "Minimum radius for random teleportation", ArgTypes.INTEGER);

    @Nonnull
    private final OptionalArg<Integer> maxRadiusArg = withOptionalArg("maxRadius",
            "Maximum radius for random teleportation", ArgTypes.INTEGER);

    public CommandRtp() {
        super("rtp", "Teleport to a random location");
        this.addAliases("randomtp", "wild", "ertp");
        this.requirePermission("essentialsplus.rtp");

        this.addUsageVariant(new RtpOtherCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead players are refused before any world or config lookup.
        if (de.rennetia.essentialsplus.common.utils.PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        ConfigManager.RtpConfig rtpConfig = EssentialsPlus.getConfigManager().getRtp();

        // Without the world argument, the player's current world is used.
        World targetWorld = worldArg.get(context);

        if (targetWorld == null) {
            targetWorld = world;
        }

        // A world not enabled for RTP is replaced by the configured default world only if the
        // default is enabled, exists in the universe and passes isWorldEnabled itself. Otherwise
        // the error names the originally chosen world. Example: the requested world is disabled
        // and the default is enabled and loaded, so the player is told about the fallback and the
        // search uses the default world.
        if (!rtpConfig.isWorldEnabled(targetWorld.getName())) {
            if (!rtpConfig.getDefaultWorld().isEnabled()) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.rtp.world_not_allowed",
                        java.util.Map.of("{world}", targetWorld.getName()));
                return;
            }

            String defaultWorldName = rtpConfig.getDefaultWorld().getName();
            World defaultWorld = Universe.get().getWorld(defaultWorldName);

            if (defaultWorld == null || !rtpConfig.isWorldEnabled(defaultWorldName)) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.rtp.world_not_allowed",
                        java.util.Map.of("{world}", targetWorld.getName()));
                return;
            }

            targetWorld = defaultWorld;
            MessageUtils.sendTranslated(playerRef, "essentialsplus.rtp.fallback_to_default",
                    java.util.Map.of("{world}", defaultWorldName));
        }

        // executor and target are the same player here; permission checks, errors and the
        // searching notice use executor, while the interception and success message use target.
        executeRtpForPlayer(context, store, ref, playerRef, playerRef, targetWorld, rtpConfig);
    }

    private void executeRtpForPlayer(@Nonnull CommandContext context, Store<EntityStore> store,
            Ref<EntityStore> ref, PlayerRef executor,
            PlayerRef target, World targetWorld, ConfigManager.RtpConfig rtpConfig) {

        // Components are read from the same ref that later receives the Teleport component.
        TransformComponent targetTransform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation targetHeadRotation = store.getComponent(ref, HeadRotation.getComponentType());

        if (targetTransform == null || targetHeadRotation == null) {
            MessageUtils.sendTranslated(executor, "essentialsplus.error.player_data_not_found");
            return;
        }

        // This position is the search center when spawn centering is off, the start position given
        // to the warmup action, and the origin of the reported distance.
        Vector3d currentPos = new Vector3d(targetTransform.getPosition());
        Vector3d searchCenter = resolveRtpCenter(targetWorld, currentPos, rtpConfig);
        // Possible only when spawn centering is on and the spawn lookup returns null, since
        // otherwise currentPos is returned.
        if (searchCenter == null) {
            MessageUtils.sendTranslated(executor, "essentialsplus.spawn.error.no_spawn_set");
            return;
        }
        // Radius precedence: config values, then the executor's highest numeric permission for
        // each bound when it is above 0, then command arguments when the executor holds the
        // customRadius permission. Example: config 500–5000, permission maxRadius 2000 and
        // argument maxRadius 1000 with customRadius give 500–1000.
        int minRadius = rtpConfig.getMinRadius();
        int maxRadius = rtpConfig.getMaxRadius();

        int permMinRadius = de.rennetia.essentialsplus.common.utils.PermissionUtil.getHighestIntPermission(
                executor.getUuid(),
                "essentialsplus.rtp.minRadius");
        int permMaxRadius = de.rennetia.essentialsplus.common.utils.PermissionUtil.getHighestIntPermission(
                executor.getUuid(),
                "essentialsplus.rtp.maxRadius");

        if (permMinRadius > 0) {
            minRadius = permMinRadius;
        }

        if (permMaxRadius > 0) {
            maxRadius = permMaxRadius;
        }

        Integer customMinRadius = minRadiusArg.get(context);
        Integer customMaxRadius = maxRadiusArg.get(context);

        // Arguments given without the customRadius permission are ignored without a message, and
        // the earlier bounds stay.
        if ((customMinRadius != null || customMaxRadius != null) &&
                PermissionsModule.get().hasPermission(executor.getUuid(), "essentialsplus.rtp.customRadius")) {

            if (customMinRadius != null) {
                minRadius = customMinRadius;
            }
            if (customMaxRadius != null) {
                maxRadius = customMaxRadius;
            }
        }

        int maxChecks = rtpConfig.getMaxChecks();
        // The player's current world, which may differ from targetWorld; the interception, the
        // teleport event and the component change are scheduled on it.
        World currentWorld = Universe.get().getWorld(executor.getWorldUuid());

        // Capture values for the lambda
        int finalMinRadius = minRadius;
        int finalMaxRadius = maxRadius;
        Vector3d finalSearchCenter = searchCenter;

        // The search runs on the target world's thread
        targetWorld.execute(() -> findRandomSafeLocationAsync(targetWorld, finalSearchCenter, finalMinRadius,
                finalMaxRadius, maxChecks, 0,
                targetPosition -> {
                    // The search passes null after using up maxChecks attempts; the executor gets
                    // the no-location message and nothing further is scheduled.
                    if (targetPosition == null) {
                        MessageUtils.sendTranslated(executor, "essentialsplus.error.no_save_teleport_location");
                        return;
                    }

                    currentWorld.execute(() -> {
                        // The warmup action carries the destination, the player's starting
                        // position and a Rotation3f taken from the head rotation at this point.
                        TeleportWarmupAction warmupAction = new TeleportWarmupAction(targetWorld, targetPosition,
                                currentPos, new Rotation3f(targetHeadRotation.getRotation()));

                        // The callback runs only when the interception manager lets the teleport
                        // go ahead, keyed by the "rtp" name and the RTP teleport type.
                        CommandInterceptionManager.executeWithTeleportInterception(target, "rtp", currentWorld,
                                warmupAction, TeleportManager.TeleportType.RTP, () -> {
                                    // Create the teleport on the target world's thread
                                    targetWorld.execute(() -> {
                                        // Sent only after interception has allowed the teleport,
                                        // just before the safe teleport is built.
                                        MessageUtils.sendTranslated(executor, "essentialsplus.rtp.searching");

                                        TeleportUtils.createSafeTeleportAsync(targetWorld, targetPosition,
                                                new Rotation3f(targetHeadRotation.getRotation()),
                                                teleport -> {
                                                    // Schedule execution back on currentWorld
                                                    currentWorld.execute(() -> {
                                                        // As in the jump command, the event receives the
                                                        // finished Teleport before the component is added.
                                                        de.rennetia.essentialsplus.common.events.EventUtils
                                                                .executePlayerTeleportEvent(
                                                                        store, ref, target, teleport,
                                                                        de.rennetia.essentialsplus.features.teleportation.back.BackManager.BackLocationType.TELEPORT);

                                                        store.addComponent(ref, Teleport.getComponentType(),
                                                                teleport);

                                                        // Horizontal distance only; height change is ignored
                                                        // and the result is truncated. Example: dx 300 and
                                                        // dz 400 give 500.
                                                        int distance = (int) Math
                                                                .sqrt(Math.pow(targetPosition.x - currentPos.x, 2) +
                                                                        Math.pow(targetPosition.z - currentPos.z, 2));

                                                        MessageUtils.sendTranslated(target,
                                                                "essentialsplus.rtp.success",
                                                                java.util.Map.of("{distance}", String.valueOf(distance)));
                                                    });
                                                });
                                    });
                                });
                    });
                }));
    }

    /**
     * Returns the player's own position when spawn centering is off; otherwise returns the target
     * world's primary spawn, which may be null.
     */
    @Nullable
    private Vector3d resolveRtpCenter(@Nonnull World targetWorld, @Nonnull Vector3d currentPos,
            @Nonnull ConfigManager.RtpConfig rtpConfig) {
        if (!rtpConfig.isUseWorldSpawnAsCenter()) {
            return currentPos;
        }

        return de.rennetia.essentialsplus.common.utils.WorldSpawnUtils.getPrimarySpawnPosition(targetWorld);
    }

    /**
     * Picks random points in the ring between minRadius and maxRadius around the
     * center, loading columns on demand, and passes the first safe position to
     * the callback, or null after maxChecks attempts.
     */
    private void findRandomSafeLocationAsync(@Nonnull World world, @Nonnull Vector3d center,
            int minRadius, int maxRadius, int maxChecks, int currentAttempt,
            @Nonnull Consumer<Vector3d> callback) {

        // Attempts are numbered from 0, so with maxChecks 3 the third failure calls back with
        // null; a maxChecks of 0 or less yields null without trying a point.
        if (currentAttempt >= maxChecks) {
            callback.accept(null);
            return;
        }

        // Random point in the ring around the center
        double angle = random.nextDouble() * 2 * Math.PI;
        // Example: minRadius 100, maxRadius 1000 and nextDouble 0.5 give distance 550; with angle
        // 0 the point lies 550 blocks along +X from the center.
        double distance = minRadius + random.nextDouble() * (maxRadius - minRadius);

        // The same integer column is used for the loaded check, the async load and the block scan.
        final int randomX = (int) (center.x + distance * Math.cos(angle));
        final int randomZ = (int) (center.z + distance * Math.sin(angle));

        // Chunk-aware: check if column is already loaded
        if (ChunkSectionUtils.isColumnLoaded(world, randomX, randomZ)) {
            // Column is already loaded - find position directly
            Vector3d safePosition = findHighestSolidBlock(world, randomX, randomZ);
            // For a loaded column the retry happens at once on the same call stack, so a run of
            // loaded but unsafe columns nests calls up to maxChecks deep.
            if (safePosition != null) {
                // Found a safe location
                callback.accept(safePosition);
            } else {
                // No solid ground found, try next point
                findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1,
                        callback);
            }
            // Keeps a loaded column from also going through the async load path.
            return;
        }

        // Column not loaded - load asynchronously
        ChunkSectionUtils.loadColumnAsync(world, randomX, randomZ).whenComplete((loaded, error) -> {
            // Block reads and retries are scheduled back onto the world with execute, whatever
            // thread completes the load future.
            world.execute(() -> {
                // Check if column loaded successfully
                if (error != null || !Boolean.TRUE.equals(loaded)) {
                    LOGGER.at(Level.FINE).log("[EssentialsPlus] RTP chunk load failed at (%d, %d), attempt %d/%d, trying next",
                            randomX, randomZ, currentAttempt + 1, maxChecks);
                    findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1,
                            callback);
                    return;
                }

                // Find highest solid block in this random column
                Vector3d safePosition = findHighestSolidBlock(world, randomX, randomZ);

                // Each outcome here either ends the search through the callback or starts exactly
                // one further attempt.
                if (safePosition != null) {
                    // Found a safe location
                    callback.accept(safePosition);
                } else {
                    // No solid ground found, try next point
                    findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1,
                            callback);
                }
            });
        });
    }

    /**
     * Find the highest solid block at a given X, Z coordinate and return a safe
     * position above it.
     */
    @Nullable
    private Vector3d findHighestSolidBlock(World world, int x, int z) {
        // Scans from the top down, so the first match is the highest standing spot in the column.
        for (int y = ChunkSectionUtils.MAX_Y; y >= 0; y--) {
            // Water or lava met before a qualifying block rejects the whole column, so a surface
            // under fluid is never chosen.
            if (BlockUtils.isWaterOrLava(world, x, y, z)) {
                LOGGER.at(Level.FINEST).log("[EssentialsPlus] Found water or lava at %d, %d, %d, skipping location", x,
                        y, z);
                return null; // Unsafe location
            }

            // A solid block that fails isSafeBlock, or has a solid block in either of the two
            // spaces above, does not stop the scan; lower candidates are still tried. Example:
            // ground at 70 with free blocks at 71 and 72 gives (x+0.5, 71, z+0.5).
            if (BlockUtils.isSolidBlock(world, x, y, z) &&
                    !BlockUtils.isSolidBlock(world, x, y + 1, z) &&
                    !BlockUtils.isSolidBlock(world, x, y + 2, z) &&
                    BlockUtils.isSafeBlock(world, x, y, z)) {

                return new Vector3d(x + 0.5, y + 1, z + 0.5);
            }
        }

        // Reached when the scan passes y 0 without a match; the caller then tries another random
        // point.
        return null;
    }
}
