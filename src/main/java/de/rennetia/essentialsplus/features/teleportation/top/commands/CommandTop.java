/*
 * Lifts a player to stand on the topmost solid block of the column they are in.
 * getHighestBlockPosition scans that column from the top of the world downward, rejecting it if it
 * is unloaded or if lava comes first. execute floors the player's position, calls the scan, and
 * hands the teleport to CommandInterceptionManager as a warmup-aware action. TopOtherCommand is
 * registered as a usage variant in the constructor.
 */
package de.rennetia.essentialsplus.features.teleportation.top.commands;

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
import de.rennetia.essentialsplus.features.teleportation.top.commands.variants.TopOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class CommandTop extends AbstractPlayerCommand {
   public CommandTop() {
      super("top", "Teleport to the top of your current position.");
      this.addAliases("etop");
      this.requirePermission("essentialsplus.top.self");
      this.addUsageVariant(new TopOtherCommand());
   }

   /**
    * Returns null when the column is not loaded, when lava appears above the first solid block, or
    * when no solid block exists from MAX_Y down to 1. y 0 is never checked because the loop stops
    * at y > 0. Null block types and blocks of any other material are passed over.
    */
   public static Vector3d getHighestBlockPosition(World world, int x, int z) {
      if (!ChunkSectionUtils.isColumnLoaded(world, x, z)) {
         return null;
      } else {
         for(int y = ChunkSectionUtils.MAX_Y; y > 0; --y) {
            if (BlockUtils.isLava(world, x, y, z)) {
               return null;
            }

            BlockType blockType = BlockUtils.getBlockType(world, x, y, z);
            if (blockType != null && blockType.getMaterial() == BlockMaterial.Solid) {
               // Places the player on top of the found block at the column centre. Example: x -4,
               // y 80, z 7 gives (-3.5, 81, 7.5).
               return new Vector3d((double)x + 0.5D, (double)(y + 1), (double)z + 0.5D);
            }
         }

         return null;
      }
   }

   @NonNullDecl
   protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
      if (PlayerStateUtils.isPlayerDead(store, ref)) {
         MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
      } else {
         TransformComponent transformComponent = store.getComponent(ref, TransformComponent.getComponentType());
         if (transformComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
         } else {
            Vector3d currentPos = new Vector3d(transformComponent.getPosition());
            // Math.floor maps negative coordinates to the block that contains them: -3.2 becomes
            // -4, where a plain cast would give -3.
            Integer currentX = (int)Math.floor(currentPos.x);
            Integer currentZ = (int)Math.floor(currentPos.z);
            Vector3d newPos = getHighestBlockPosition(world, currentX, currentZ);
            if (newPos == null) {
               MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_save_teleport_location");
            } else {
               // The warmup action receives the destination, the current position and the
               // transform's rotation before the final callback runs.
               TeleportWarmupAction teleportWarmupAction = new TeleportWarmupAction(world, newPos, currentPos, new Rotation3f(transformComponent.getRotation()));
               CommandInterceptionManager.executeWithTeleportInterception(playerRef, this.getName(), world, teleportWarmupAction, TeleportManager.TeleportType.OTHER, () -> {
                  // The final callback fires the teleport event with BackLocationType.TELEPORT
                  // before adding the Teleport component. It keeps the transform's rotation, not
                  // the head rotation.
                  Teleport teleportComponent = Teleport.createForPlayer(world, newPos, new Rotation3f(transformComponent.getRotation()));
                  EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleportComponent, BackManager.BackLocationType.TELEPORT);
                  store.addComponent(ref, Teleport.getComponentType(), teleportComponent);
                  MessageUtils.sendTranslated(playerRef, "essentialsplus.top.success");
               });
            }
         }
      }
   }
}
