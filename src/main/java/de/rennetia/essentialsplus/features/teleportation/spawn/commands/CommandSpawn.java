/*
 * Teleports the calling player to a spawn chosen by SpawnResolutionService. The constructor
 * registers a variant for targeting another player and six subcommands. execute rejects dead
 * players, resolves a spawn, reads the player's transform, and then hands off to
 * performTeleportation. That method wraps the move in a warmup action passed to the interception
 * manager. Once the manager runs the action, a safe teleport is built asynchronously on the target
 * world. Its result is applied back on the command's world, where the teleport event fires, the
 * Teleport component is added and the player is told it worked.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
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
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnAllCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnFirstJoinCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnGroupCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnListCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnMainCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SpawnWorldCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.variants.SpawnOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

/**
 * Command to teleport to the spawn point.
 * Supports warmup via interception system.
 */
public class CommandSpawn extends AbstractPlayerCommand {

    public CommandSpawn() {
        super("spawn", "Teleport to the spawn point.");
        addAliases("espawn");
        requirePermission("essentialsplus.spawn.self");

        addUsageVariant(new SpawnOtherCommand());
        addSubCommand(new SpawnAllCommand());
        addSubCommand(new SpawnMainCommand());
        addSubCommand(new SpawnWorldCommand());
        addSubCommand(new SpawnFirstJoinCommand());
        addSubCommand(new SpawnGroupCommand());
        addSubCommand(new SpawnListCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {
        // Check dead state
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            // The error is sent and nothing else happens, so no spawn resolution is attempted for
            // a dead player.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        // Use unified spawn resolution
        SpawnResolutionService.ResolutionResult spawnResult =
                SpawnResolutionService.resolveForCommand(playerRef, world, null);

        // A null result means no spawn could be resolved for this player and world, so the command
        // ends before the transform is read.
        if (spawnResult == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.spawn.error.no_spawn_set");
            return;
        }

        // The transform is only needed for the player's current position in the warmup action.
        // Because it is read after resolution, the no-spawn error takes precedence over a missing
        // transform.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Execute with teleport interception (warmup if enabled)
        performTeleportation(playerRef, spawnResult, transform, store, ref, world);
    }

    private void performTeleportation(@Nonnull PlayerRef playerRef,
                                     @Nonnull SpawnResolutionService.ResolutionResult spawnResult,
                                     @Nonnull TransformComponent transform,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull World world) {
        // The warmup action gets the target world, a copy of the target position, a copy of the
        // player's current position and a cloned target rotation. The Vector3d copy constructor
        // means later changes to the live transforms do not alter the positions captured here.
        TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                spawnResult.getWorld(),
                new Vector3d(spawnResult.getTransform().getPosition()),
                new Vector3d(transform.getPosition()),
                spawnResult.getTransform().getRotation().clone()
        );

        // The "spawn" key and TeleportType.SPAWN identify this teleport to the interception
        // manager, which receives the final lambda as the action to run.
        CommandInterceptionManager.executeWithTeleportInterception(
                playerRef,
                "spawn",
                world,
                warmupAction,
                TeleportManager.TeleportType.SPAWN,
                () -> {
                    // The teleport is built through the target world's execute, which can differ
                    // from the player's current world, using fresh copies of the target position
                    // and rotation.
                    spawnResult.getWorld().execute(() -> {
                        TeleportUtils.createSafeTeleportAsync(
                                spawnResult.getWorld(),
                                new Vector3d(spawnResult.getTransform().getPosition()),
                                spawnResult.getTransform().getRotation().clone(),
                                teleport -> {
                                    // The store and ref come from the command's world, so the
                                    // async callback queues its work on that world rather than
                                    // touching them directly.
                                    world.execute(() -> {
                                        // The teleport event fires before the Teleport component
                                        // is attached, and it is tagged with the SPAWN
                                        // back-location type.
                                        EventUtils.executePlayerTeleportEvent(
                                                store,
                                                ref,
                                                playerRef,
                                                teleport,
                                                BackManager.BackLocationType.SPAWN
                                        );

                                        // The built Teleport is attached to the player's entity as
                                        // a component, which is the step that hands the move to
                                        // the entity system.
                                        store.addComponent(ref, Teleport.getComponentType(), teleport);

                                        // Success is reported only after the component is added,
                                        // not when the warmup starts or the command is typed.
                                        MessageUtils.sendTranslated(playerRef, "essentialsplus.spawn.success");
                                    });
                                }
                        );
                    });
                }
        );
    }
}
