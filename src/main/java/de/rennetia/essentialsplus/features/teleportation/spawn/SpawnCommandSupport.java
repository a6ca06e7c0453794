package de.rennetia.essentialsplus.features.teleportation.spawn;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Shared helpers for spawn-command construction and world spawn-provider updates.
 */
public final class SpawnCommandSupport {

  private SpawnCommandSupport() {
    throw new UnsupportedOperationException("Utility class");
  }

  /**
   * Builds a Spawn from the player's entity transform, head rotation, and world config.
   *
   * @param store  Entity store
   * @param ref    Player entity reference (must have TransformComponent and HeadRotation)
   * @param world  World containing the player
   * @param type   Spawn type (e.g. SpawnType.MAIN)
   * @return New Spawn instance, or null if required components are missing
   */
  @Nullable
  public static Spawn createSpawnFromPlayer(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull World world,
      @Nonnull SpawnType type) {

    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

    if (transform != null && headRotation != null) {
      Spawn spawn = new Spawn(
          new Vector3d(transform.getPosition()),
          new Rotation3f(headRotation.getRotation()),
          world.getWorldConfig().getUuid(),
          type);
      spawn.setServerUuid(
          EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid());
      return spawn;
    }

    return null;
  }

  /**
   * Updates the world's spawn provider to the given player transform and marks config changed.
   *
   * @param world          World to update
   * @param playerTransform Player's transform (position/rotation used as global spawn)
   */
  public static void updateWorldSpawnProvider(
      @Nonnull World world,
      @Nonnull TransformComponent playerTransform) {

    WorldConfig worldConfig = world.getWorldConfig();
    worldConfig.setSpawnProvider(new GlobalSpawnProvider(playerTransform.getTransform().clone()));
    worldConfig.markChanged();
  }
}
