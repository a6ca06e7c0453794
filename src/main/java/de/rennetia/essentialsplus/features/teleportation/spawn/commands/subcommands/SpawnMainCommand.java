/*
 * Teleports the sending player to the main spawn, resolved by the spawn resolution service with
 * only the MAIN type allowed. After basic sender checks, the work moves into a task on the
 * sender's world. There the player and transform components are read, the dead state is checked
 * and the spawn is resolved. The resolved world and transform drive both the warmup action and the
 * teleport step given to the interception manager. When it runs, a safe teleport is computed on
 * the resolved world, and the event, component and message are applied back on the sender's world.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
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
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.variants.SpawnMainOtherCommand;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SpawnMainCommand extends CommandBase {

    public SpawnMainCommand() {
        super("main", "Teleport directly to the configured main spawn.");
        // This shares the permission node of the plain self spawn command. The usage variant
        // covers sending another player to the main spawn.
        this.requirePermission("essentialsplus.spawn.self");
        this.addUsageVariant(new SpawnMainOtherCommand());
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Non-player senders have no entity to teleport and get the player-only error.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.command_player_only");
            return;
        }

        Ref<EntityStore> playerRef = context.senderAsPlayerRef();
        // A missing or invalid reference, such as one whose entity has been removed, stops the
        // command with the not-found message.
        if (playerRef == null || !playerRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> store = playerRef.getStore();
        World world = store.getExternalData().getWorld();

        // All store reads below run inside a task given to the sender's world.
        world.execute(() -> {
            PlayerRef player = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }

            // Here the transform is checked before the dead state, so a missing transform is
            // reported even for a dead player.
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.player_data_not_found");
                return;
            }

            if (PlayerStateUtils.isPlayerDead(store, playerRef)) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
                return;
            }

            // Only MAIN is in the resolution order, so no other spawn type is used as a
            // substitute. The sender's world is passed for both world arguments.
            SpawnResolutionService.ResolutionResult resolution = SpawnResolutionService.resolveByExplicitOrder(
                    player,
                    world,
                    world,
                    List.of(SpawnType.MAIN)
            );

            // With no resolvable main spawn, the "no spawn set" error is sent and nothing else
            // happens.
            if (resolution == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.spawn.error.no_spawn_set");
                return;
            }

            // The destination position is copied and the rotation cloned, so the warmup action
            // holds its own values. It also stores the player's current position at the time of
            // the command.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    resolution.getWorld(),
                    new Vector3d(resolution.getTransform().getPosition()),
                    new Vector3d(transform.getPosition()),
                    resolution.getTransform().getRotation().clone()
            );

            // The teleport step is not run here. It is handed to the interception manager together
            // with the warmup action and the SPAWN type. The step builds a safe teleport on the
            // resolved world and then returns to the sender's world to apply it.
            CommandInterceptionManager.executeWithTeleportInterception(
                    player,
                    "spawn",
                    world,
                    warmupAction,
                    TeleportManager.TeleportType.SPAWN,
                    () -> resolution.getWorld().execute(() -> TeleportUtils.createSafeTeleportAsync(
                            resolution.getWorld(),
                            new Vector3d(resolution.getTransform().getPosition()),
                            resolution.getTransform().getRotation().clone(),
                            teleport -> world.execute(() -> {
                                // The teleport event, with the SPAWN back-location type, fires
                                // before the Teleport component is attached to the player's
                                // entity. The success message comes last.
                                EventUtils.executePlayerTeleportEvent(store, playerRef, player, teleport, BackManager.BackLocationType.SPAWN);
                                store.addComponent(playerRef, Teleport.getComponentType(), teleport);
                                MessageUtils.sendTranslated(player, "essentialsplus.spawn.success");
                            })
                    ))
            );
        });
    }
}
