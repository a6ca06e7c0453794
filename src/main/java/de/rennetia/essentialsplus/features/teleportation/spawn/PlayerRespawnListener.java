/*
 * Moves a player to a resolved spawn point on respawn, i.e. when the DeathComponent is removed
 * from them. eventRegister validates the DeathComponent type and registers a respawn system; if
 * that throws, it logs a warning and the feature stays off. The system resolves a target via
 * SpawnResolutionService, copies its position and rotation, and queues the teleport on the death
 * world. Same-world targets get a Teleport built from the safe location. Cross-world targets are
 * resolved on the target world, then applied on whichever world holds the player, and every
 * callback re-reads the player reference first.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.RespawnSystems;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class PlayerRespawnListener {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  public void eventRegister(@Nonnull ComponentRegistry<EntityStore> registry) {
    // Catching Throwable rather than Exception also covers Error subclasses such as linkage
    // errors, so a mismatched API ends in a logged warning instead of propagating out of
    // registration.
    try {
      // Ensure respawn system dependencies are ready before registering.
      DeathComponent.getComponentType().validate();
      registry.registerSystem(new PlayerRespawnSystem());
    } catch (Throwable t) {
      LOGGER
              .at(Level.WARNING)
              .withCause(t)
              .log("[EssentialsPlus] [PlayerRespawnListener.eventRegister] Skipping respawn listener registration due to incompatible API/mixin transformation. Death spawn teleportation will be disabled."
              );
    }
  }

  private static class PlayerRespawnSystem extends RespawnSystems.OnRespawnSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
      // The PlayerRef component type doubles as the query, so only entities carrying a PlayerRef
      // reach this system.
      return PlayerRef.getComponentType();
    }

    @Override
    public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
      try {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return;

        World deathWorld = store.getExternalData().getWorld();
        if (deathWorld == null) return;

        // A null result means no spawn applies, and this system then leaves the respawn alone.
        SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveForDeath(playerRef, deathWorld);
        if (result == null) return;

        World targetWorld = result.getWorld();
        // Copies are taken now, so later changes to the result's transform cannot alter the queued
        // teleport.
        Vector3d targetPosition = new Vector3d(result.getTransform().getPosition());
        Rotation3f targetRotation = result.getTransform().getRotation().clone();
        LOGGER
                .at(DebugLogger.getDebugLevel())
                .log("[EssentialsPlus] Spawn death-teleport (on respawn) for " + playerRef.getUsername() + " to world " + targetWorld.getName());
        // The teleport is not applied inside this callback; it is queued on the death world and
        // later written through the store rather than commandBuffer.
        deathWorld.execute(() -> applyDeferredSpawnTeleport(
                playerRef,
                deathWorld,
                targetWorld,
                targetPosition,
                targetRotation
        ));
      } catch (Exception ex) {
        // Any exception is logged at SEVERE and kept from leaving the system callback.
        LOGGER
                .at(Level.SEVERE)
                .withCause(ex)
                .log("[EssentialsPlus] [PlayerRespawnListener.onComponentRemoved] EXCEPTION: " + ex.getMessage());
      }
    }

    private void applyDeferredSpawnTeleport(
            @Nonnull PlayerRef playerRef,
            @Nonnull World deathWorld,
            @Nonnull World targetWorld,
            @Nonnull Vector3d targetPosition,
            @Nonnull Rotation3f targetRotation
    ) {
      // The player may be gone by the time the queued task runs, so an invalid reference ends the
      // work.
      Ref<EntityStore> check = playerRef.getReference();
      if (check == null || !check.isValid()) return;

      // World equality picks the path: a direct Teleport in the same world, or a hop through the
      // target world's thread.
      boolean sameWorld = deathWorld.equals(targetWorld);
      if (sameWorld) {
        TeleportUtils.createSafeTeleportAsync(
                targetWorld,
                targetPosition,
                targetRotation,
                teleport -> {
                  Ref<EntityStore> ref = playerRef.getReference();
                  if (ref == null || !ref.isValid()) return;

                  // A null world keeps the player in the current world; head rotation is
                  // preferred, with the body rotation as fallback.
                  Teleport sameWorldTeleport = Teleport.createForPlayer(
                          null,
                          new Vector3d(teleport.getPosition()),
                          teleport.getHeadRotation() != null
                                  ? teleport.getHeadRotation().clone()
                                  : new Rotation3f(teleport.getRotation())
                  );
                  ref.getStore().addComponent(ref, Teleport.getComponentType(), sameWorldTeleport);
                }
        );
        return;
      }

      // The safe location is searched on the target world's own thread.
      targetWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(
              targetWorld,
              targetPosition,
              targetRotation,
              teleport -> {
                Ref<EntityStore> latest = playerRef.getReference();
                if (latest == null || !latest.isValid()) return;

                // The entity may have changed world meanwhile, so the Teleport is applied on the
                // world whose store currently holds it.
                World currentWorld = latest.getStore().getExternalData().getWorld();
                if (currentWorld == null) return;
                currentWorld.execute(() -> {
                  Ref<EntityStore> ref = playerRef.getReference();
                  if (ref == null || !ref.isValid()) return;
                  Store<EntityStore> store = ref.getStore();
                  // Any existing PendingTeleport is removed before the new Teleport is added; the
                  // null check avoids removing an absent component.
                  if (store.getComponent(ref, PendingTeleport.getComponentType()) != null) {
                    store.removeComponent(ref, PendingTeleport.getComponentType());
                  }
                  store.addComponent(ref, Teleport.getComponentType(), teleport);
                });
              }
      ));
    }

  }
}
