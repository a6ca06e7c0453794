/*
 * Teleports the player who runs it to the world spawn of a world given as an argument. After the
 * player, transform and death checks inside the player's current world, the spawn resolution
 * service is asked for a WORLD spawn only. The result feeds both a warmup action and the teleport
 * callback passed to the command interception manager. The safe teleport is created on the
 * destination world. The Teleport component is then attached back on the player's current world
 * after the teleport event fires.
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
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Teleportiert sich selbst zum World-Spawn der angegebenen Welt.
 */
public class SpawnWorldSpecificCommand extends CommandBase {

    /**
     * ArgTypes.WORLD yields a World object directly. It is read later inside the world callback,
     * where the target world is needed.
     */
    private final RequiredArg<World> worldArg =
            withRequiredArg("world", "Name of the target world whose spawn to teleport to.", ArgTypes.WORLD);

    public SpawnWorldSpecificCommand() {
        super("Teleport yourself to the spawn of a specific world.");
        requirePermission("essentialsplus.spawn.world.self");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Console senders are rejected because a player entity is what gets moved.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.command_player_only");
            return;
        }

        Ref<EntityStore> playerRef = context.senderAsPlayerRef();
        // A null or stale reference would break every store access below.
        if (playerRef == null || !playerRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> store = playerRef.getStore();
        World currentWorld = store.getExternalData().getWorld();
        // Component reads and the teleport setup run inside the world that owns the player's
        // store.
        currentWorld.execute(() -> {
            PlayerRef player = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }
            // The death check comes after the component checks, so a missing player or transform
            // is reported to the raw sender first.
            if (PlayerStateUtils.isPlayerDead(store, playerRef)) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
                return;
            }

            World targetWorld = worldArg.get(context);

            // The explicit order holds only SpawnType.WORLD, so no other spawn type is tried. If
            // the target world has no world spawn, the result is null rather than some other
            // spawn.
            SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveByExplicitOrder(
                    player,
                    currentWorld,
                    targetWorld,
                    List.of(SpawnType.WORLD)
            );
            // The message names the requested world, not the player's current one.
            if (result == null) {
                MessageUtils.sendTranslated(player,
                        "essentialsplus.spawn.error.no_spawn_for_world", Map.of("{world}", targetWorld.getName()));
                return;
            }

            // The warmup holds the destination world, a copied destination, a copy of the player's
            // current position and a cloned rotation. None of these share objects with the
            // resolved transform or the player's transform.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    result.getWorld(),
                    new Vector3d(result.getTransform().getPosition()),
                    new Vector3d(transform.getPosition()),
                    result.getTransform().getRotation().clone()
            );
            // The teleport runs only as the callback given to the interception manager with the
            // current world and type SPAWN. The safe teleport is then built on the destination
            // world.
            CommandInterceptionManager.executeWithTeleportInterception(
                    player, "spawn", currentWorld, warmupAction, TeleportManager.TeleportType.SPAWN,
                    () -> result.getWorld().execute(() -> TeleportUtils.createSafeTeleportAsync(
                            result.getWorld(),
                            new Vector3d(result.getTransform().getPosition()),
                            result.getTransform().getRotation().clone(),
                            teleport -> currentWorld.execute(() -> {
                                EventUtils.executePlayerTeleportEvent(
                                        store, playerRef, player, teleport,
                                        BackManager.BackLocationType.SPAWN);
                                store.addComponent(playerRef, Teleport.getComponentType(), teleport);
                                MessageUtils.sendTranslated(player, "essentialsplus.spawn.success");
                            })
                    ))
            );
        });
    }
}
