/*
 * Teleports the player who runs the command to the spawn point stored for a named group. The group
 * name is checked against the group system first. The player checks and the spawn lookup then run
 * inside the sender's world. A warmup action and the actual teleport are handed to the command
 * interception manager. When that teleport callback runs, a safe teleport is built on the target
 * world. The result is applied back on the sender's world by firing the teleport event and
 * attaching a Teleport component.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.ArgTypeSpawnGroupName;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Teleportiert den Spieler zum Gruppen-Spawn für die angegebene Gruppe.
 */
public class SpawnGroupSpecificCommand extends CommandBase {

    /**
     * The raw value is lowercased before it is looked up, so "VIP" and "vip" name the same group.
     */
    private final RequiredArg<String> groupNameArg =
            withRequiredArg("group", "The name of the group whose spawn to teleport to.", ArgTypeSpawnGroupName.INSTANCE);

    public SpawnGroupSpecificCommand() {
        super("Teleport to a specific group's spawn point.");
        requirePermission("essentialsplus.spawn.group.self");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // A player entity is required because it is the one being moved, so console senders are
        // rejected here.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.command_player_only");
            return;
        }

        Ref<EntityStore> playerRef = context.senderAsPlayerRef();
        // A stale or missing entity reference would make every later store access fail, so it is
        // reported and the command stops.
        if (playerRef == null || !playerRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        String groupName = groupNameArg.get(context).toLowerCase();

        // The group is resolved before any work is scheduled on the world, so an unknown name
        // fails at once and the message shows the lowercased name.
        ConfigManager.Group group = EssentialsPlus.getConfigManager()
                .getGroupSystem().getGroupByName(groupName);
        if (group == null) {
            MessageUtils.sendTranslated(context.sender(),
                    "essentialsplus.spawn.error.group_not_found", Map.of("{group}", groupName));
            return;
        }

        Store<EntityStore> store = playerRef.getStore();
        World world = store.getExternalData().getWorld();
        // Component reads, the death check and the teleport setup all run inside the sender's
        // world, which owns the store these refs belong to.
        world.execute(() -> {
            PlayerRef player = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }
            if (PlayerStateUtils.isPlayerDead(store, playerRef)) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
                return;
            }
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.player_data_not_found");
                return;
            }

            // The spawn is keyed by the configured group name from the group object, not by the
            // typed argument.
            Spawn groupSpawn = EssentialsPlus.getSpawnsManager().getGroupSpawn(group.getName());
            if (groupSpawn == null) {
                MessageUtils.sendTranslated(player,
                        "essentialsplus.spawn.error.no_group_spawn_set", Map.of("{group}", group.getName()));
                return;
            }

            // The spawn holds its world by name. A world that cannot be found is reported with the
            // same message as a missing group spawn.
            World targetWorld = Universe.get().getWorld(groupSpawn.getWorld());
            if (targetWorld == null) {
                MessageUtils.sendTranslated(player,
                        "essentialsplus.spawn.error.no_group_spawn_set", Map.of("{group}", group.getName()));
                return;
            }

            // The arguments are the destination world, a copy of the spawn position, a copy of the
            // player's current position and a copy of the spawn rotation. Each is a fresh object,
            // so the warmup never shares vectors with the spawn or the transform.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    targetWorld,
                    new Vector3d(groupSpawn.getPosition()),
                    new Vector3d(transform.getPosition()),
                    new Rotation3f(groupSpawn.getRotation())
            );
            // The teleport itself is only the final callback, keyed as "spawn" with type SPAWN. It
            // happens only if and when the interception manager invokes it.
            CommandInterceptionManager.executeWithTeleportInterception(
                    player, "spawn", world, warmupAction,
                    TeleportManager.TeleportType.SPAWN,
                    () -> targetWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(
                            targetWorld,
                            new Vector3d(groupSpawn.getPosition()),
                            new Rotation3f(groupSpawn.getRotation()),
                            teleport -> world.execute(() -> {
                                // The callback hops back to the sender's world because the store
                                // and refs belong there. It fires the teleport event with the
                                // SPAWN back type before the Teleport component is attached.
                                EventUtils.executePlayerTeleportEvent(
                                        store, playerRef, player, teleport,
                                        BackManager.BackLocationType.SPAWN);
                                // Attaching the Teleport built by createSafeTeleportAsync is what
                                // carries out the move, and the success message follows it.
                                store.addComponent(playerRef, Teleport.getComponentType(), teleport);
                                MessageUtils.sendTranslated(player, "essentialsplus.spawn.success");
                            })
                    ))
            );
        });
    }
}
