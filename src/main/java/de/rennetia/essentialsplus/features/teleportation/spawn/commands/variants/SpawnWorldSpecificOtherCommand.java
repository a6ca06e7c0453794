/*
 * Teleports a named player to the configured spawn of a chosen world, on behalf of the command
 * sender. executeSync resolves the name to a PlayerRef and reads the world that owns the target's
 * entity store, then passes the rest of the work to CommandInterceptionManager as a callback. That
 * callback runs on the target's world and resolves the spawn. It then builds a safe teleport on
 * the destination world, and its completion returns to the target's world to fire the event,
 * attach the Teleport component and notify both players.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SpawnWorldSpecificOtherCommand extends CommandBase {
   private final RequiredArg<World> worldArg = this.withRequiredArg("world", "Target world name.", ArgTypes.WORLD);
   /**
    * The player is taken as a plain string, with suggestions drawn from online players, so any
    * text is accepted here and is checked later by PlayerNameResolver.
    */
   private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player", "Teleport another player to the selected world spawn.", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

   public SpawnWorldSpecificOtherCommand() {
      super("Teleport another player to the spawn of a specific world.");
      this.requirePermission("essentialsplus.spawn.world.other");
   }

   protected void executeSync(@Nonnull CommandContext context) {
      World requestedWorld = this.worldArg.get(context);
      String targetName = this.targetPlayerArg.get(context);
      PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
      // An unknown name stops here, and the name is echoed back through the {player} placeholder.
      if (targetPlayerRef == null) {
         MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
      } else {
         Ref<EntityStore> targetRef = targetPlayerRef.getReference();
         // A null or invalid reference gets the same not-found key, but with no placeholder map.
         if (targetRef != null && targetRef.isValid()) {
            Store<EntityStore> targetStore = targetRef.getStore();
            // The target's current world comes from the store's external data, not from the
            // requested world; every later step that touches targetStore runs through this world's
            // execute.
            World targetWorld = ((EntityStore)targetStore.getExternalData()).getWorld();
            CommandInterceptionManager.executeWithInterception(context, "spawn", () -> targetWorld.execute(() -> {
                  // Only SpawnType.WORLD is passed, so no other spawn type is tried when the
                  // requested world has none, and the error names requestedWorld.
                  SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveByExplicitOrder(targetPlayerRef, targetWorld, requestedWorld, List.of(SpawnType.WORLD));
                  if (result == null) {
                     MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.error.no_spawn_for_world", Map.of("{world}", requestedWorld.getName()));
                  } else {
                     // The transform is fetched only to confirm that the target still has position
                     // data before any teleport is built.
                     TransformComponent transform = targetStore.getComponent(targetRef, TransformComponent.getComponentType());
                     if (transform == null) {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found", Map.of("{player}", targetPlayerRef.getUsername()));
                     } else {
                        World destinationWorld = result.getWorld();
                        // The position is copied into a new Vector3d and the rotation is cloned,
                        // so the teleport shares no objects with the resolved spawn transform. The
                        // async completion hops back to targetWorld before it touches targetStore.
                        destinationWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(destinationWorld, new Vector3d(result.getTransform().getPosition()), result.getTransform().getRotation().clone(), (teleport) -> targetWorld.execute(() -> {
                              EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport, BackManager.BackLocationType.SPAWN);
                              targetStore.addComponent(targetRef, Teleport.getComponentType(), teleport);
                              MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.success.other", Map.of("{player}", targetPlayerRef.getUsername()));
                              MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.spawn.success");
                           })));
                     }
                  }
               }));
         } else {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
         }
      }
   }
}
