/*
 * Teleports a named online player, not the sender, to the lowest standing spot in that player's
 * current block column. executeSync resolves the name to a PlayerRef and checks its entity
 * reference. It then schedules the rest on the target's world: reading the transform, searching
 * the column with getLowestBlockPosition, firing the teleport event, adding the Teleport component
 * and messaging both sides. Unlike CommandBottom, it applies the teleport directly with no warmup
 * action or interception step, and it makes no dead-player check.
 */
package de.rennetia.essentialsplus.features.teleportation.bottom.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class BottomOtherCommand extends CommandBase {
    /**
     * The name is parsed as a plain string, so any text is accepted and only checked when it is
     * resolved. ArgTypeOnlinePlayer only overrides the suggestions offered.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg(
            "player",
            "Teleport another player to the bottom.",
            ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    /**
     * CommandBottom constructs this as its usage variant. The constructor sets only the
     * description and the separate "other" permission.
     */
    public BottomOtherCommand() {
        super("Teleport another player to the lowest safe position.");
        this.requirePermission("essentialsplus.bottom.other");
    }

    /**
     * Only a command context is given here, so the target's store and world must be derived from
     * its entity ref, not received as parameters.
     */
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Get target player name from args
        String targetName = this.targetPlayerArg.get(context);

        // Resolve player
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);

        // An unknown name gets an error with the typed name substituted for {player}.
        if(targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // Get target entity components
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A null or invalid ref stops the command here, before its store is touched.
        if(targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // Execute teleportation on the target's world thread
        Store<EntityStore> targetStore = targetRef.getStore();
        // The world comes from the target store's external data, so the teleport happens in
        // whatever world the target is in, independent of the sender.
        World targetWorld = targetStore.getExternalData().getWorld();
        
        // The block below runs later, on the target's world. All reads, writes and replies to the
        // sender happen from there, and the ref checks above are not repeated inside it.
        targetWorld.execute(() -> {
            // Get transform component for position
            TransformComponent transform = targetStore.getComponent(
                    targetRef,
                    TransformComponent.getComponentType()
            );

            // A missing transform reports player_data_not_found with the target's username filled
            // in.
            if (transform == null) {
                MessageUtils.sendTranslated(
                        context.sender(),
                        "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername())
                );
                return;
            }

            // Get current position
            Vector3d currentPos = new Vector3d(transform.getPosition());
            // Flooring before the cast keeps negative coordinates in the right block: z = -0.5
            // floors to -1, while a plain cast would give 0.
            Integer x = (int) Math.floor(currentPos.x);
            Integer z = (int) Math.floor(currentPos.z);

            // Find lowest solid block position
            Vector3d newPos = getLowestBlockPosition(targetWorld, x, z);
            // With no qualifying spot, nothing is sent to the target and only the sender sees the
            // error.
            if (newPos == null) {
                MessageUtils.sendTranslated(
                    context.sender(),
                    "essentialsplus.error.no_save_teleport_location"
                );
                return;
            }
            
            // Create teleport component
            Teleport teleport = Teleport.createForPlayer(targetWorld, newPos, new Rotation3f(transform.getRotation()));

            // Execute teleport event
            EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport, BackManager.BackLocationType.TELEPORT);

            // Teleport player
            targetStore.addComponent(
                    targetRef,
                    Teleport.getComponentType(),
                    teleport
            );
            // This runs after the event and the Teleport component, which keeps the target's
            // current rotation so only the position changes. The event fires before the component
            // is added, tagged with BackLocationType.TELEPORT. The sender's message names the
            // target.
            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.bottom.success.other",
                Map.of("{player}", targetPlayerRef.getUsername())
            );
            // The target also gets the plain success message.
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.bottom.success");
        });
    }

    /**
     * Find the lowest position where a player can stand at the given coordinates
     * @param world The world
     * @param x X coordinate
     * @param z Z coordinate
     * @return Lowest safe position, or null if not found
     */
    Vector3d getLowestBlockPosition(World world, int x, int z) {
        // An unloaded column returns null, which executeSync reports as no safe location.
        if (!ChunkSectionUtils.isColumnLoaded(world, x, z)) {
            return null;
        }
        
        // Iterate from bottom to top
        for (int y = 0; y < ChunkSectionUtils.MAX_Y; y++) {
            // The bottom-up scan returns the first solid block with two non-solid blocks above it.
            // A null block type counts as non-solid, and the lookups at y + 1 and y + 2 can reach
            // past MAX_Y - 1.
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
                    // Only the block the target would occupy at y + 1 is tested for lava. A hit
                    // skips to the next y.
                    continue;
                }
                // Half-block offsets center the target: column (2, -7) with ground at y = 63 gives
                // (2.5, 64, -6.5).
                return new Vector3d(x + 0.5, y + 1, z + 0.5);
            }
        }

        // Returned when no y in the scanned range fits.
        return null;
    }
}
