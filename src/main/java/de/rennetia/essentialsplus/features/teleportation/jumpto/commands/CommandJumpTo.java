/*
 * Casts a ray from just above the player's position along the head rotation and samples it in
 * small steps until it enters a solid block within MAX_DISTANCE. It then picks the first
 * two-block-high gap at or above that block in the same column. execute checks the player's state,
 * builds the ray with getDirectionFromRotation and calls findTargetBlock, which calls
 * findSafePositionAbove. Only then does it hand the teleport to the interception manager. On the
 * world's thread it fires the teleport event and then adds the Teleport component, keeping the
 * player's current head rotation.
 */
package de.rennetia.essentialsplus.features.teleportation.jumpto.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

/**
 * Command to jump to the block the player is looking at.
 */
public class CommandJumpTo extends AbstractPlayerCommand {

    /**
     * Ray length in blocks; the same value is inserted into the no-block message as {distance}.
     */
    private static final int MAX_DISTANCE = 100;
    /**
     * Sampling interval along the ray; with MAX_DISTANCE 100 a search takes about 20,000 samples
     * when nothing is hit.
     */
    private static final double STEP_SIZE = 0.005;

    public CommandJumpTo() {
        super("jumpto", "Jump to the block you are looking at");
        this.addAliases("jump", "j", "ejumpto");
        this.requirePermission("essentialsplus.jumpto");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Dead players are refused before any component is read.
        if (de.rennetia.essentialsplus.common.utils.PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

        // Both components are required: the transform gives the ray origin, and the head rotation
        // gives the ray direction and the rotation kept after teleporting.
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.jumpto.error.no_location");
            return;
        }

        if (headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.jumpto.error.no_rotation");
            return;
        }

        // The copy matters because JOML add changes the vector in place; the ray origin is then
        // lifted 1.59375 blocks above the transform position.
        Vector3d eyePosition = new Vector3d(transform.getPosition());
        eyePosition = eyePosition.add(0, 1.59375, 0);

        // Rotation x is read as pitch and y as yaw.
        float pitch = headRotation.getRotation().x;
        float yaw = headRotation.getRotation().y;

        Vector3d direction = getDirectionFromRotation(pitch, yaw);

        Vector3d targetPosition = findTargetBlock(world, eyePosition, direction);

        if (targetPosition == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.jumpto.error.no_block",
                    java.util.Map.of("{distance}", String.valueOf(MAX_DISTANCE)));
            return;
        }

        String cmdName = getName();

        // The target is computed before interception, so it is not recomputed when the callback
        // runs; the command name is the interception key.
        de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager.executeWithInterception(context,
                cmdName,
                () -> {
                    // Scheduling on the world puts the event, the component change and the message
                    // on the world's thread, whichever thread invokes the callback.
                    world.execute(() -> {
                        Teleport teleport = Teleport.createForPlayer(world, targetPosition,
                                new Rotation3f(headRotation.getRotation()));

                        // The event receives the finished Teleport before the component is added,
                        // tagged with the TELEPORT back location type.
                        de.rennetia.essentialsplus.common.events.EventUtils.executePlayerTeleportEvent(store, ref,
                                playerRef,
                                teleport,
                                de.rennetia.essentialsplus.features.teleportation.back.BackManager.BackLocationType.TELEPORT);

                        store.addComponent(ref, Teleport.getComponentType(), teleport);

                        MessageUtils.sendTranslated(playerRef, "essentialsplus.jumpto.success");
                    });
                });
    }

    /**
     * Calculate direction vector from pitch and yaw rotation.
     * Rotation values are treated as radians.
     */
    private Vector3d getDirectionFromRotation(float pitch, float yaw) {
        // The vector has length 1 for any angles, because
        // cos²(pitch)·(sin²(yaw)+cos²(yaw))+sin²(pitch)=1, so distance along it is measured in
        // blocks. Example: pitch 0 and yaw 0 give (0, 0, -1), pointing toward negative Z; a
        // positive pitch gives a positive Y component.
        double x = -Math.cos(pitch) * Math.sin(yaw);
        double y = Math.sin(pitch);
        double z = -Math.cos(pitch) * Math.cos(yaw);

        return new Vector3d(x, y, z);
    }

    /**
     * Find the first solid block along the player's line of sight.
     * Returns a teleport position above the solid block, or null if no
     * block found.
     */
    @Nullable
    private Vector3d findTargetBlock(World world, Vector3d start, Vector3d direction) {
        // Consecutive samples mostly fall in the same block, so this set lets each block be tested
        // for solidity once.
        Set<Long> checkedBlocks = new HashSet<>();

        for (double distance = 0; distance <= MAX_DISTANCE; distance += STEP_SIZE) {
            Vector3d currentPos = new Vector3d(start).add(
                    direction.x * distance,
                    direction.y * distance,
                    direction.z * distance);

            int blockX = (int) Math.floor(currentPos.x);
            int blockY = (int) Math.floor(currentPos.y);
            int blockZ = (int) Math.floor(currentPos.z);

            // Pack the block coordinates into one key so each block is checked once
            long blockKey = ((long) blockX << 40) | ((long) (blockY & 0xFFFFF) << 20) | (blockZ & 0xFFFFF);

            // add returns false for a key already seen, and && short-circuits, so isSolidBlock
            // runs only on a block's first sample. In the key, Y and Z keep their low 20 bits and
            // X sits from bit 40 up; block (1, 64, 3) gives (1<<40)|(64<<20)|3.
            if (checkedBlocks.add(blockKey) && BlockUtils.isSolidBlock(world, blockX, blockY, blockZ)) {
                return findSafePositionAbove(world, blockX, blockY, blockZ);
            }
        }

        // Reached when the sampled distance passes MAX_DISTANCE without touching a solid block, as
        // with a ray pointing into open sky.
        return null;
    }

    /**
     * Find the first position above the target block with two free blocks.
     */
    @Nullable
    private Vector3d findSafePositionAbove(World world, int x, int y, int z) {
        // Climbs from the block above the hit, so a ray striking the side of a wall lands on top
        // of it. Example: solid at y 64 and 65 with free blocks at 66 and 67 yields (x+0.5, 66,
        // z+0.5), centered in the column.
        for (int checkY = y + 1; checkY <= ChunkSectionUtils.MAX_Y; checkY++) {
            if (!BlockUtils.isSolidBlock(world, x, checkY, z) &&
                    !BlockUtils.isSolidBlock(world, x, checkY + 1, z)) {
                return new Vector3d(x + 0.5, checkY, z + 0.5);
            }
        }

        if (!BlockUtils.isSolidBlock(world, x, y + 1, z) &&
                !BlockUtils.isSolidBlock(world, x, y + 2, z)) {
            return new Vector3d(x + 0.5, y + 1, z + 0.5);
        }

        // A null here is returned unchanged by findTargetBlock, so execute shows the no-block
        // message.
        return null;
    }
}
