package de.rennetia.essentialsplus.features.teleportation.back;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Listens for player deaths and fires the player death event with the death location.
 *
 * <p>Uses {@link DeathSystems.OnDeathSystem} to process deaths only when
 * {@link DeathComponent} is added to an entity (ref-system approach, no polling).</p>
 *
 * <p><b>Integration Details:</b></p>
 * <ul>
 *   <li>System: {@link DeathSystems.OnDeathSystem}</li>
 *   <li>Query: {@link PlayerRef}</li>
 *   <li>Trigger: Player death</li>
 * </ul>
 *
 * @see DebugLogger
 */
public class PlayerDeathListener {
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  /**
   * Registers the death ref-system with Hytale.
   *
   * @param registry Entity store registry
   */
  public void eventRegister(@Nonnull ComponentRegistry<EntityStore> registry) {
    try {
      DeathComponent.getComponentType().validate();
      registry.registerSystem(new PlayerDeathSystem());
    } catch (Throwable ex) {
      LOGGER.at(Level.WARNING)
          .withCause(ex)
          .log("[EssentialsPlus] [PlayerDeathListener.eventRegister] Skipping death listener registration due to incompatible API/mixin transformation. /back death tracking will be disabled for this session.");
    }
  }

  /**
   * Ref system that handles player death detection.
   *
   * <p>Triggered when {@link DeathComponent} is added to an entity with
   * {@link PlayerRef} component.</p>
   */
  private static class PlayerDeathSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
      return PlayerRef.getComponentType();
    }

    @Override
    public void onComponentAdded(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull DeathComponent component,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {

      String playerName = "Unknown";
      try {
        LOGGER.at(DebugLogger.getDebugLevel()).log(
            "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] PlayerDeathSystem.onComponentAdded START");

        // Get PlayerRef from entity
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
          LOGGER.at(Level.WARNING).log(
              "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] PlayerDeathSystem triggered but PlayerRef is null");
          return;
        }
        playerName = playerRef.getUsername();

        LOGGER.at(DebugLogger.getDebugLevel()).log(
            "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] [" + playerName + "] Player death detected");

        // Get the world from the entity store external data
        World world = store.getExternalData().getWorld();
        if (world != null) {
          LOGGER.at(DebugLogger.getDebugLevel()).log(
              "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] [" + playerName + "] Death world: " + world.getName());
        }

        // Get the player's position from TransformComponent
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3d deathPosition;
        if (transform != null) {
          deathPosition = new Vector3d(transform.getPosition());
          LOGGER.at(DebugLogger.getDebugLevel()).log(
              "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] [" + playerName + "] Death position: " + deathPosition);
        } else {
          LOGGER.at(Level.WARNING).log(
              "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] [" + playerName + "] TransformComponent is null, using default position");
          deathPosition = new Vector3d(0, 0, 0);
        }

        // Fire the player death event
        EventUtils.executePlayerDeathEvent(store, playerRef, world, deathPosition, component);

        LOGGER.at(DebugLogger.getDebugLevel()).log(
            "[EssentialsPlus] [DEBUG] [PlayerDeathListener.onComponentAdded] [" + playerName + "] PlayerDeathSystem.onComponentAdded END");

      } catch (Exception ex) {
        LOGGER.at(Level.SEVERE)
            .withCause(ex)
            .log("[EssentialsPlus] [PlayerDeathListener.onComponentAdded] EXCEPTION in PlayerDeathSystem: " + ex.getMessage());
      }
    }

    @Override
    public void onComponentSet(
        @Nonnull Ref<EntityStore> ref,
        @Nullable DeathComponent oldComponent,
        @Nonnull DeathComponent newComponent,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
      // Not used, but required override
    }

    @Override
    public void onComponentRemoved(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull DeathComponent component,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
      // Not used, but required override
    }

  }
}
