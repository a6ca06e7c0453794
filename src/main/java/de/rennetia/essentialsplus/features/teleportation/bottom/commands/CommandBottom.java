/*
 * Moves the executing player to the lowest spot in their own block column where solid ground has
 * two non-solid blocks above it. execute checks that the player is alive and has a transform,
 * floors the x and z of the current position, and asks getLowestBlockPosition for a target. The
 * move itself is a callback passed with a TeleportWarmupAction to CommandInterceptionManager. The
 * teleport event, the Teleport component and the success message therefore happen only when that
 * callback is invoked.
 */
package de.rennetia.essentialsplus.features.teleportation.bottom.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.bottom.commands.variants.BottomOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class CommandBottom extends AbstractPlayerCommand {

    /**
     * Registers the command as "bottom" with the alias "ebottom", gated by the self permission.
     * BottomOtherCommand is attached as a usage variant, and it requires its own separate
     * permission.
     */
    public CommandBottom() {
        super("bottom", "Teleport to the lowest safe position at your current location.");
        this.addAliases("ebottom");
        this.requirePermission("essentialsplus.bottom.self");
        this.addUsageVariant(new BottomOtherCommand());
    }
    
    /**
     * Runs with the caller's store, entity ref and world. Every early exit sends a translated
     * error and leaves the player where they are.
     */
    @NonNullDecl
    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        // Get transform component for position
        TransformComponent transform = store.getComponent(
                ref,
                TransformComponent.getComponentType()
        );

        // Without a transform there is no position to search from, so the command stops before any
        // block lookup.
        if(transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Get current position
        Vector3d currentPos = new Vector3d(transform.getPosition());
        // The position is first copied into a new vector, so currentPos is a separate object from
        // the transform's own. Math.floor before the cast picks the block the player is in for
        // negative coordinates too: x = -3.2 floors to -4, where a plain cast would truncate to
        // -3.
        Integer x = (int) Math.floor(currentPos.x);
        Integer z = (int) Math.floor(currentPos.z);
        
        // Find lowest solid block position
        Vector3d newPos = getLowestBlockPosition(world, x, z);
        // Past this check the command hands off to the interception manager. The lambda below
        // reads transform.getRotation() again when it runs, so the facing it applies is the one at
        // that moment.
        if (newPos == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_save_teleport_location");
            return;
        }
        
        // Create teleport warmup action
        TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                world,
                newPos,
                currentPos,
                new Rotation3f(transform.getRotation())
        );
        
        // Execute with teleport interception
        CommandInterceptionManager.executeWithTeleportInterception(
                playerRef,
                this.getName(),
                world,
                warmupAction,
                TeleportManager.TeleportType.OTHER,
                () -> {
                    // Create teleport component
                    Teleport teleport = Teleport.createForPlayer(world, newPos, new Rotation3f(transform.getRotation()));

                    // Execute teleport event
                    EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport, BackManager.BackLocationType.TELEPORT);

                    // Teleport player
                    store.addComponent(
                            ref,
                            Teleport.getComponentType(),
                            teleport
                    );
                    
                    // This message is inside the callback after the Teleport component is added,
                    // so it is sent only if the callback runs. The teleport event before it fires
                    // ahead of the component being added, tagged with BackLocationType.TELEPORT.
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.bottom.success");
                }
        );
    }

    /**
     * Find the lowest position where a player can stand at the given coordinates
     * @param world The world
     * @param x X coordinate
     * @param z Z coordinate
     * @return Lowest safe position, or null if not found
     */
    Vector3d getLowestBlockPosition(World world, int x, int z) {
        // An unloaded column returns null, so execute reports no safe location instead of reading
        // blocks that are not there.
        if (!ChunkSectionUtils.isColumnLoaded(world, x, z)) {
            return null;
        }
        
        // Iterate from bottom to top
        for (int y = 0; y < ChunkSectionUtils.MAX_Y; y++) {
            // The scan goes upward from y = 0, so the first match is the lowest. The body and head
            // lookups read y + 1 and y + 2, and a null block type counts as non-solid. Example:
            // solid at y = 5 with air at 6 and 7 gives a standing height of 6.
            BlockType groundBlock = BlockUtils.getBlockType(world, x, y, z);
            BlockType bodyBlock = BlockUtils.getBlockType(world, x, y + 1, z);
            BlockType headBlock = BlockUtils.getBlockType(world, x, y + 2, z);
            
            // Check if we found a solid ground with 2 non-solid blocks above it
            if (groundBlock != null && 
                groundBlock.getMaterial() == BlockMaterial.Solid &&
                (bodyBlock == null || bodyBlock.getMaterial() != BlockMaterial.Solid) &&
                (headBlock == null || headBlock.getMaterial() != BlockMaterial.Solid)) {
                // Found solid ground with 2 non-solid blocks above - player stands at y+1
                if(BlockUtils.isLava(world, x, y + 1, z)) {
                    // Only the body block at y + 1 is tested for lava. A match skips this
                    // candidate, and the scan continues at the next y.
                    continue;
                }
                // The 0.5 offsets center the player in the block: column (-4, 10) with ground at y
                // = 5 yields (-3.5, 6, 10.5).
                return new Vector3d(x + 0.5, y + 1, z + 0.5);
            }
        }

        // Reached when no y below MAX_Y gives solid ground with two non-solid blocks above.
        return null;
    }
}
