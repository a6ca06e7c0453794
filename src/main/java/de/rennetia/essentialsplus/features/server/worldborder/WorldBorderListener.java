package de.rennetia.essentialsplus.features.server.worldborder;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SpawnUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.PlayerMoveEvent;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Listens for player move events to enforce WorldBorder boundaries.
 */
public class WorldBorderListener {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private final WorldBorderManager borderManager;

    /**
     * Creates a new WorldBorderListener.
     *
     * @param borderManager The WorldBorderManager
     */
    public WorldBorderListener(@Nonnull WorldBorderManager borderManager) {
        this.borderManager = borderManager;
    }

    /**
     * Handles player move events to enforce world borders.
     *
     * <p>This method is called when a player moves. It checks if the player is within
     * the world border boundaries and handles any violations.</p>
     *
     * <ul>
     *   <li>When the new position is INSIDE the border: clears the cached safe position
     *       and shows a warning if the player is near the border edge</li>
     *   <li>When the new position is OUTSIDE the border: applies the border's enforcement mode</li>
     *   <li>Players with the bypass permission are ignored</li>
     * </ul>
     */
    public void onPlayerMove(@Nonnull PlayerMoveEvent event) {

        // Get necessary data
        PlayerRef playerRef = event.getPlayerRef();
        Vector3d newPosition = event.getToPosition();
        Vector3d oldPosition  = event.getFromPosition();
        UUID playerUuid = playerRef.getUuid();
        World world = event.getToWorld();
        String worldName = world.getName();

        // Check if border exists
        WorldBorder border = borderManager.getBorder(worldName);
        if (border == null) {
            return;
        }

        double newX = newPosition.x;
        double newZ = newPosition.z;
        boolean isInside = border.isInside(newX, newZ);

        if (PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.worldborder.bypass") == true) {
            return;  // The player bypasses the world border
        }

        // ===== HANDLE SCENARIOS =====

        if (isInside) {
            // Scenario A: Inside border
            // Clear the cached safe position
            borderManager.clearSafePosition(playerUuid);

            // Check if player is near border and show warning
            double configWarningDist = EssentialsPlus.getConfigManager().getWorldBorderConfig().getWarningDistance();
            if (configWarningDist > 0 && border.shouldShowWarning(newX, newZ, configWarningDist)) {
                if (borderManager.shouldShowWarning(playerUuid)) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.warning");
                    borderManager.recordWarning(playerUuid);
                }
            }
        } else {
            // Scenario B: Outside border
            handleBorderViolation(event, playerRef, world, border, oldPosition, newPosition);
        }
    }

    /**
     * Handles a violation of the world border based on the enforcement mode.
     */
    private void handleBorderViolation(@Nonnull PlayerMoveEvent event,
                                       @Nonnull PlayerRef playerRef,
                                       @Nonnull World world,
                                       @Nonnull WorldBorder border,
                                       @Nonnull Vector3d oldPosition,
                                       @Nonnull Vector3d newPosition) {
        EnforcementMode mode = border.getEnforcementMode();

        switch (mode) {
            case INVISIBLE_WALL -> handleInvisibleWall(event, playerRef, world, border, oldPosition);
            case TELEPORT -> handleTeleportToSpawn(playerRef, world);
        }
    }

    /**
     * Handles INVISIBLE_WALL enforcement mode.
     */
    private void handleInvisibleWall(@Nonnull PlayerMoveEvent event,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull World world,
                                     @Nonnull WorldBorder border,
                                     @Nonnull Vector3d oldPosition) {
        UUID playerUuid = playerRef.getUuid();
        boolean oldPosInside = border.isInside(oldPosition.x, oldPosition.z);

        LOGGER.at(Level.INFO).log("[WorldBorder] INVISIBLE_WALL triggered for player "
                + playerRef.getUsername() + " | oldPos=(" + String.format("%.2f", oldPosition.x) + ", "
                + String.format("%.2f", oldPosition.z) + ") insideBorder=" + oldPosInside
                + " | border=" + border.getWorldName());

        if (oldPosInside) {
            // fromPosition is valid - push back to it and cache as safe position
            borderManager.recordSafePosition(playerUuid, oldPosition);
            pushBackTo(playerRef, world, oldPosition);
        } else {
            // fromPosition is outside the border - check if we have a cached safe position for this player
            Vector3d cachedSafe = borderManager.getLastSafePosition(playerUuid);
            if (cachedSafe != null && border.isInside(cachedSafe.x, cachedSafe.z)) {
                LOGGER.at(Level.INFO).log("[WorldBorder] fromPosition of " + playerRef.getUsername()
                        + " is outside — using cached safe position (" + String.format("%.2f", cachedSafe.x)
                        + ", " + String.format("%.2f", cachedSafe.z) + ") instead of spawn.");
                pushBackTo(playerRef, world, cachedSafe);
            } else {
                // No cached position either — fall back to spawn
                LOGGER.at(Level.INFO).log("[WorldBorder] No cached safe position for "
                        + playerRef.getUsername() + " — teleporting to spawn as fallback.");
                handleTeleportToSpawn(playerRef, world);
            }
        }
    }

    /**
     * Pushes a player back to a target position inside the world.
     */
    private void pushBackTo(@Nonnull PlayerRef playerRef, @Nonnull World world, @Nonnull Vector3d target) {
        LOGGER.at(Level.INFO).log("[WorldBorder] Pushing " + playerRef.getUsername()
                + " back to (" + String.format("%.2f", target.x) + ", " + String.format("%.2f", target.z) + ")");
        world.execute(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());
            Rotation3f rotation = headRotation != null ? headRotation.getRotation() : new Rotation3f();
            Teleport teleport = Teleport.createForPlayer(world, target, rotation);
            store.addComponent(ref, Teleport.getComponentType(), teleport);

            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.blocked");
        });
    }

    /**
     * Handles TELEPORT enforcement mode.
     */
    private void handleTeleportToSpawn(@Nonnull PlayerRef playerRef,
                                       @Nonnull World world) {
        world.execute(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                return;
            }

            // Check if world has spawn provider
            if (world.getWorldConfig().getSpawnProvider() == null) {
                // No spawn provider - teleport to current position
                Store<EntityStore> store = ref.getStore();
                TransformComponent transformComp = store.getComponent(ref, TransformComponent.getComponentType());
                Vector3d spawnPos = transformComp != null
                        ? new Vector3d(transformComp.getPosition())
                        : new Vector3d();
                HeadRotation headRot = store.getComponent(ref, HeadRotation.getComponentType());
                Rotation3f rotation = headRot != null ? headRot.getRotation() : new Rotation3f();
                store.addComponent(ref, Teleport.getComponentType(),
                        Teleport.createForPlayer(world, spawnPos, rotation));

                MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.teleported_spawn");
                return;
            }

            // Resolve spawn point and teleport
            SpawnUtil.teleportWhenResolved(SpawnUtil.resolveSpawnPoint(world, playerRef.getUuid()), ref, world, world, (transform) -> {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.teleported_spawn");
            });
        });
    }
}
