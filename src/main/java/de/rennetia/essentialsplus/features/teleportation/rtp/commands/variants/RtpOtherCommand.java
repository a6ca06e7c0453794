/*
 * Moves a named online player to a random safe spot, either near their current position or around
 * the destination world's spawn. executeSync resolves the target and picks the destination world:
 * the argument if given, otherwise the player's current world, with a fallback to a configured
 * default world when the chosen one is not enabled. Work then moves to the player's current world
 * thread, where executeRtpForPlayer reads the player's position and head rotation and settles the
 * search center and radii. The location search runs on the destination world's thread, and the
 * teleport component is added back on the player's world thread.
 */
package de.rennetia.essentialsplus.features.teleportation.rtp.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;
import de.rennetia.essentialsplus.common.utils.PermissionUtil;
import de.rennetia.essentialsplus.common.utils.WorldSpawnUtils;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Command to teleport another player to a random location.
 * Arguments: <player> [world] [minRadius] [maxRadius]
 */
public class RtpOtherCommand extends CommandBase {

    /**
     * Parsed as a plain string and resolved by name later; only the tab suggestions come from the
     * online player list.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg =
            this.withRequiredArg("player", "Target player to teleport", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    @Nonnull
    private final OptionalArg<World> worldArg =
            this.withOptionalArg("world", "Target world for RTP", ArgTypes.WORLD);

    @Nonnull
    private final OptionalArg<Integer> minRadiusArg =
            this.withOptionalArg("minRadius", "Minimum radius for random teleportation", ArgTypes.INTEGER);

    @Nonnull
    private final OptionalArg<Integer> maxRadiusArg =
            this.withOptionalArg("maxRadius", "Maximum radius for random teleportation", ArgTypes.INTEGER);

    /**
     * One generator per command instance, shared by every search this command starts; it only
     * supplies angles and distances.
     */
    private final Random random = new Random();

    public RtpOtherCommand() {
        super("Teleport another player to a random location");
        this.requirePermission("essentialsplus.rtp.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        String targetName = targetPlayerArg.get(context);

        // A null result means no player matched the name, and the sender is told which name
        // failed.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(sender, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        World targetWorld = worldArg.get(context);
        ConfigManager.RtpConfig rtpConfig = EssentialsPlus.getConfigManager().getRtp();

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // The reference can be missing or no longer valid, for example after the player
        // disconnects, so nothing is read from the store in that case.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(sender, "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        // The world that owns the target's entity store, used as the default destination and as
        // the thread for reading the target's components.
        World currentWorld = targetStore.getExternalData().getWorld();

        if (targetWorld == null) {
            targetWorld = currentWorld;
        }

        // Example: the player is in a world that is not enabled, and the default world is enabled,
        // exists and is itself in the enabled list, so the destination becomes the default world.
        // Otherwise the error names the world that was originally chosen.
        if (!rtpConfig.isWorldEnabled(targetWorld.getName())) {
            if (rtpConfig.getDefaultWorld().isEnabled()) {
                String defaultWorldName = rtpConfig.getDefaultWorld().getName();
                World defaultWorld = Universe.get().getWorld(defaultWorldName);

                if (defaultWorld != null && rtpConfig.isWorldEnabled(defaultWorldName)) {
                    targetWorld = defaultWorld;
                    MessageUtils.sendTranslated(sender, "essentialsplus.rtp.fallback_to_default", Map.of("{world}", defaultWorldName));
                } else {
                    MessageUtils.sendTranslated(sender, "essentialsplus.rtp.world_not_allowed", Map.of("{world}", targetWorld.getName()));
                    return;
                }
            } else {
                MessageUtils.sendTranslated(sender, "essentialsplus.rtp.world_not_allowed", Map.of("{world}", targetWorld.getName()));
                return;
            }
        }

        // Runs on the thread of the world the target player is currently in, not the destination world.
        final World finalTargetWorld = targetWorld;
        // The final copy is needed because targetWorld may be reassigned above, and a lambda can
        // only capture effectively final locals.
        currentWorld.execute(() -> executeRtpForPlayer(context, targetStore, targetRef, sender, targetPlayerRef, finalTargetWorld, rtpConfig));
    }

    private void executeRtpForPlayer(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    CommandSender executor, PlayerRef target, World targetWorld, ConfigManager.RtpConfig rtpConfig) {
        TransformComponent targetTransform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation targetHeadRotation = store.getComponent(ref, HeadRotation.getComponentType());

        // Both components are needed: the position for the search center and the distance, and the
        // rotation for the teleport.
        if (targetTransform == null || targetHeadRotation == null) {
            MessageUtils.sendTranslated(executor, "essentialsplus.error.player_data_not_found");
            return;
        }

        // A separate vector taken before any teleport, so the distance reported later is measured
        // from where the player stood when the command ran.
        Vector3d currentPos = new Vector3d(targetTransform.getPosition());
        Vector3d searchCenter = resolveRtpCenter(targetWorld, currentPos, rtpConfig);
        // Null is only possible when the world spawn is the center and no spawn could be found for
        // the destination world.
        if (searchCenter == null) {
            MessageUtils.sendTranslated(executor, "essentialsplus.spawn.error.no_spawn_set");
            return;
        }

        int minRadius = rtpConfig.getMinRadius();
        int maxRadius = rtpConfig.getMaxRadius();

        // Check for permission-based radius
        if (context.isPlayer()) {
            PlayerRef senderRef = PlayerNameResolver.getPlayerByName(context.sender().getUsername());
            if (senderRef != null) {
                // A positive permission value replaces the config value; zero or less keeps it.
                // Example: config minimum 100 and a permission value of 500 gives a minimum of
                // 500.
                int permMinRadius = PermissionUtil.getHighestIntPermission(senderRef.getUuid(), "essentialsplus.rtp.minRadius");
                int permMaxRadius = PermissionUtil.getHighestIntPermission(senderRef.getUuid(), "essentialsplus.rtp.maxRadius");
                if (permMinRadius > 0) minRadius = permMinRadius;
                if (permMaxRadius > 0) maxRadius = permMaxRadius;
            }
        }

        // Custom radius from command arguments (requires permission)
        Integer customMinRadius = minRadiusArg.get(context);
        Integer customMaxRadius = maxRadiusArg.get(context);

        // Argument radii apply only when the sender is not a player, such as the console, or holds
        // the customRadius permission. Otherwise they are ignored without a message, and each
        // supplied argument replaces its own bound independently.
        if (customMinRadius != null || customMaxRadius != null) {
            // Check permission for custom radius
            if (!context.isPlayer() || PermissionsModule.get().hasPermission(
                    PlayerNameResolver.getPlayerByName(context.sender().getUsername()).getUuid(),
                    "essentialsplus.rtp.customRadius")) {
                if (customMinRadius != null) minRadius = customMinRadius;
                if (customMaxRadius != null) maxRadius = customMaxRadius;
            }
        }

        int maxChecks = rtpConfig.getMaxChecks();

        MessageUtils.sendTranslated(executor, "essentialsplus.rtp.searching.other", Map.of("{player}", target.getUsername()));

        // Looked up by the target's world UUID; the teleport is applied on this world's thread
        // because the store belongs to it.
        World currentWorld = Universe.get().getWorld(target.getWorldUuid());
        int finalMinRadius = minRadius;
        int finalMaxRadius = maxRadius;
        Vector3d finalSearchCenter = searchCenter;

        // The search runs on the destination world's thread because it reads that world's blocks
        // and loads its chunks.
        targetWorld.execute(() -> findRandomSafeLocationAsync(targetWorld, finalSearchCenter, finalMinRadius, finalMaxRadius, maxChecks, 0, targetPosition -> {
            // Null means every attempt up to maxChecks failed to find a landing block.
            if (targetPosition == null) {
                MessageUtils.sendTranslated(executor, "essentialsplus.error.no_save_teleport_location");
                return;
            }

            // The player keeps the head rotation they had when the command ran.
            TeleportUtils.createSafeTeleportAsync(targetWorld, targetPosition, new Rotation3f(targetHeadRotation.getRotation()), teleport -> {
                // The teleport event is fired before the Teleport component is added to the target
                // entity.
                currentWorld.execute(() -> {
                    EventUtils.executePlayerTeleportEvent(store, ref, target, teleport,
                            BackManager.BackLocationType.TELEPORT);
                    store.addComponent(ref, Teleport.getComponentType(), teleport);

                    // Only horizontal distance counts, truncated to an int. Example: moving from x
                    // 0, z 0 to x 30, z 40 gives 50.
                    int distance = (int) Math.sqrt(
                            Math.pow(targetPosition.x - currentPos.x, 2) +
                                    Math.pow(targetPosition.z - currentPos.z, 2));

                    MessageUtils.sendTranslated(executor, "essentialsplus.rtp.success.other",
                            Map.of("{distance}", String.valueOf(distance), "{player}", target.getUsername()));

                    MessageUtils.sendTranslated(target, "essentialsplus.rtp.success",
                            Map.of("{distance}", String.valueOf(distance)));
                });
            });
        }));
    }

    @Nullable
    private Vector3d resolveRtpCenter(@Nonnull World targetWorld, @Nonnull Vector3d currentPos,
                                     @Nonnull ConfigManager.RtpConfig rtpConfig) {
        // With spawn centering off, the center is the player's position in their current world,
        // even when the destination is a different world.
        if (!rtpConfig.isUseWorldSpawnAsCenter()) {
            return currentPos;
        }
        return WorldSpawnUtils.getPrimarySpawnPosition(targetWorld);
    }

    /**
     * Each failed sample calls this method again with currentAttempt one higher. The callback runs
     * exactly once, with either a position or null.
     */
    private void findRandomSafeLocationAsync(@Nonnull World world, @Nonnull Vector3d center,
                                             int minRadius, int maxRadius, int maxChecks, int currentAttempt,
                                             @Nonnull Consumer<Vector3d> callback) {
        // A maxChecks of zero or less yields null straight away.
        if (currentAttempt >= maxChecks) {
            callback.accept(null);
            return;
        }

        double angle = random.nextDouble() * 2 * Math.PI;
        // Picks a distance in [minRadius, maxRadius) along a random angle. Example: min 100, max
        // 500 and nextDouble 0.25 give 200.
        double distance = minRadius + random.nextDouble() * (maxRadius - minRadius);

        // The cast truncates toward zero. Example: center x 10.0, distance 200 and cos of -0.5
        // give x -90.
        int randomX = (int) (center.x + (distance * Math.cos(angle)));
        int randomZ = (int) (center.z + (distance * Math.sin(angle)));

        // If the column is already loaded, it is scanned at once on the current thread without
        // waiting.
        if (ChunkSectionUtils.isColumnLoaded(world, randomX, randomZ)) {
            Vector3d safePosition = findHighestSolidBlock(world, randomX, randomZ);
            if (safePosition != null) {
                callback.accept(safePosition);
            } else {
                findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1, callback);
            }
            return;
        }

        // The load result is handled back on the world thread. A failed load, or a result other
        // than TRUE, counts as one used attempt.
        ChunkSectionUtils.loadColumnAsync(world, randomX, randomZ).whenComplete((loaded, error) -> world.execute(() -> {
            if (error != null || !Boolean.TRUE.equals(loaded)) {
                findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1, callback);
                return;
            }

            Vector3d safePosition = findHighestSolidBlock(world, randomX, randomZ);
            if (safePosition != null) {
                callback.accept(safePosition);
            } else {
                findRandomSafeLocationAsync(world, center, minRadius, maxRadius, maxChecks, currentAttempt + 1, callback);
            }
        }));
    }

    /**
     * Returns a standing position in the column, or null when a fluid is reached first or no
     * suitable block exists.
     */
    @Nullable
    private Vector3d findHighestSolidBlock(World world, int x, int z) {
        // Scan the column from the top down
        for (int y = ChunkSectionUtils.MAX_Y; y >= 0; y--) {
            // The first water or lava met from the top rejects the whole column, even if there is
            // dry ground below it.
            if (BlockUtils.isWaterOrLava(world, x, y, z)) {
                return null;
            }

            // The block must be solid and safe, with two non-solid blocks above it so there is
            // room for the player to stand.
            if (BlockUtils.isSolidBlock(world, x, y, z) &&
                    !BlockUtils.isSolidBlock(world, x, y + 1, z) &&
                    !BlockUtils.isSolidBlock(world, x, y + 2, z) &&
                    BlockUtils.isSafeBlock(world, x, y, z)) {
                // The position is centered on the block and one block above it. Example: x 12, y
                // 64, z -3 gives 12.5, 65, -2.5.
                return new Vector3d(x + 0.5, y + 1, z + 0.5);
            }
        }

        return null;
    }
}
