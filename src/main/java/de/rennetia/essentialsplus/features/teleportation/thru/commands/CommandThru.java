/*
 * Moves a player through the first wall in their line of sight. execute reads the player's
 * position and head rotation, turns pitch and yaw into a unit direction, and walks a ray in small
 * steps. The ray stops once it has passed from open space into solid blocks and out again. The
 * column where the ray leaves the wall is then searched downward for standable ground, and the
 * player is teleported there inside an interception callback, keeping their head rotation.
 */
package de.rennetia.essentialsplus.features.teleportation.thru.commands;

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

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class CommandThru extends AbstractPlayerCommand {
   /**
    * Ray length in blocks; it is also echoed in the no_wall error message.
    */
   private static final int MAX_DISTANCE = 100;
   /**
    * Spacing between samples along the ray, so a full 100-block ray takes up to 20001 samples.
    */
   private static final double STEP_SIZE = 0.005;

   public CommandThru() {
      super("thru", "Teleport through walls to the other side");
      this.addAliases("through", "ethru");
      this.requirePermission("essentialsplus.thru.self");
   }

   @NonNullDecl
   protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
      if (PlayerStateUtils.isPlayerDead(store, ref)) {
         MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
      } else {
         TransformComponent transformComponent = store.getComponent(ref, TransformComponent.getComponentType());
         HeadRotation headRotationComponent = store.getComponent(ref, HeadRotation.getComponentType());
         if (transformComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.thru.error.no_location");
         } else if (headRotationComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.thru.error.no_rotation");
         } else {
            Vector3d playerPos = new Vector3d(transformComponent.getPosition());
            // The ray starts 1.59375 above the feet position; because add() mutates, playerPos
            // refers to this same raised vector.
            Vector3d eyePos = playerPos.add(0.0D, 1.59375D, 0.0D);
            float pitch = headRotationComponent.getRotation().x;
            float yaw = headRotationComponent.getRotation().y;
            Vector3d direction = this.getDirectionFromRotation(pitch, yaw);
            Vector3d targetPos = this.findTargetBlockThroughWall(world, eyePos, direction);
            if (targetPos == null) {
               MessageUtils.sendTranslated(playerRef, "essentialsplus.thru.error.no_wall", Map.of("{distance}", String.valueOf(MAX_DISTANCE)));
            } else {
               // The teleport is deferred through CommandInterceptionManager and then
               // world.execute, and it fires the teleport event with BackLocationType.TELEPORT
               // before the Teleport component is added.
               CommandInterceptionManager.executeWithInterception(commandContext, this.getName(), () -> {
                  world.execute(() -> {
                     Teleport teleport = Teleport.createForPlayer(world, targetPos, new Rotation3f(headRotationComponent.getRotation()));
                     EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport, BackManager.BackLocationType.TELEPORT);
                     store.addComponent(ref, Teleport.getComponentType(), teleport);
                     MessageUtils.sendTranslated(playerRef, "essentialsplus.thru.success");
                  });
               });
            }
         }
      }
   }

   /**
    * Converts pitch and yaw in radians into a unit vector, since cos²p·(sin²y+cos²y)+sin²p equals
    * 1. Example: pitch 0 and yaw 0 give (0, 0, -1), facing negative Z, and a positive pitch tilts
    * the vector upward.
    */
   private Vector3d getDirectionFromRotation(float pitch, float yaw) {
      double x = -Math.cos(pitch) * Math.sin(yaw);
      double y = Math.sin(pitch);
      double z = -Math.cos(pitch) * Math.cos(yaw);
      return new Vector3d(x, y, z);
   }

   @Nullable
   private Vector3d findTargetBlockThroughWall(World world, Vector3d origin, Vector3d direction) {
      // Holds packed block coordinates, so each block along the ray is queried only once even
      // though many samples land in the same block.
      Set<Long> checkedBlocks = new HashSet();
      // Becomes true at the first solid block; if the ray starts inside a solid block, this
      // happens at distance 0.
      boolean wasBlock = false;

      for(double distance = 0.0D; distance <= MAX_DISTANCE; distance += STEP_SIZE) {
         // add() mutates the receiver, so work on a copy of the origin
         Vector3d point = new Vector3d(origin).add(direction.x * distance, direction.y * distance, direction.z * distance);
         int blockX = (int)Math.floor(point.x);
         int blockY = (int)Math.floor(point.y);
         int blockZ = (int)Math.floor(point.z);
         // Packs the block into one long: x sits in the bits from 40 up, and y and z are each cut
         // to their low 20 bits. Example: blockY -1 is stored as 1048575.
         long blockKey = (long)blockX << 40 | (long)(blockY & 1048575) << 20 | (long)(blockZ & 1048575);
         if (checkedBlocks.add(blockKey)) {
            boolean isSolid = BlockUtils.isSolidBlock(world, blockX, blockY, blockZ);
            if (!wasBlock && isSolid) {
               wasBlock = true;
            } else if (wasBlock && !isSolid) {
               // The first non-solid block after a solid run marks the far side of the wall.
               // Whatever the downward search returns, including null, ends the ray.
               return this.findSafePositionFromAbove(world, blockX, blockY, blockZ);
            }
         }
      }

      return null;
   }

   @Nullable
   private Vector3d findSafePositionFromAbove(World world, int startX, int startY, int blockZ) {
      for(int y = startY; y >= 0; --y) {
         if (BlockUtils.isSolidBlock(world, startX, y, blockZ) && !BlockUtils.isSolidBlock(world, startX, y + 1, blockZ) && !BlockUtils.isSolidBlock(world, startX, y + 2, blockZ)) {
            return new Vector3d((double)startX + 0.5D, (double)(y + 1), (double)blockZ + 0.5D);
         }
      }

      return null;
   }
}
