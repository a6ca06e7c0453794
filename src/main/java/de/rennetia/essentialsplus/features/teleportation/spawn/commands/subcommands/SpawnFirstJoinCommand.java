/*
 * Teleports the sending player to the one first-join spawn held by the spawns manager. The command
 * first checks that the sender is a player with a valid entity reference. It then hands all
 * component reads and spawn lookups to a task on the sender's world. The teleport is wrapped by
 * the interception manager under the "spawn" key with a warmup action. Once that runs it, a safe
 * teleport is computed on the target world and applied back on the sender's world, where the
 * teleport event fires and the success message is sent.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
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
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SpawnFirstJoinCommand extends CommandBase {

    public SpawnFirstJoinCommand() {
        super("firstjoin", "Teleport to the configured first-join spawn point.");
        // Only the player's own teleport is covered here; this subcommand registers no variant for
        // other players.
        this.requirePermission("essentialsplus.spawn.firstjoin.self");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // A console or other non-player sender has no entity to move, so it is turned away before
        // any store access.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.command_player_only");
            return;
        }

        Ref<EntityStore> playerRef = context.senderAsPlayerRef();
        // A null reference or one that is no longer valid (the entity was removed) both end with
        // the same not-found message.
        if (playerRef == null || !playerRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> store = playerRef.getStore();
        World world = store.getExternalData().getWorld();

        // The store is read only inside this task on the sender's world, so every check and the
        // teleport setup below happen there and not in the command call itself.
        world.execute(() -> {
            PlayerRef player = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }

            // A dead player is refused before the spawn is even looked up.
            if (PlayerStateUtils.isPlayerDead(store, playerRef)) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
                return;
            }

            Spawn firstJoinSpawn = EssentialsPlus.getSpawnsManager().getFirstJoinSpawn();
            if (firstJoinSpawn == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.spawn.error.no_firstjoin_spawn_set");
                return;
            }

            // The spawn keeps its world as a UUID. If no world matches it, the player gets the
            // same "no first-join spawn" message as when no spawn is configured at all.
            World targetWorld = Universe.get().getWorld(firstJoinSpawn.getWorld());
            if (targetWorld == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.spawn.error.no_firstjoin_spawn_set");
                return;
            }

            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(player, "essentialsplus.error.player_data_not_found");
                return;
            }

            // The warmup action gets the destination world, copies of the destination and of the
            // player's current position, and the spawn rotation. Because of the copies, later
            // changes to the stored spawn or to the live transform do not alter it.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    targetWorld,
                    new Vector3d(firstJoinSpawn.getPosition()),
                    new Vector3d(transform.getPosition()),
                    new Rotation3f(firstJoinSpawn.getRotation())
            );

            // The last argument is the actual teleport step. Whether and when it runs is up to the
            // interception manager. It hops to the target world to compute a safe destination,
            // then back to the sender's world to apply the result.
            CommandInterceptionManager.executeWithTeleportInterception(
                    player,
                    "spawn",
                    world,
                    warmupAction,
                    TeleportManager.TeleportType.SPAWN,
                    () -> targetWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(
                            targetWorld,
                            new Vector3d(firstJoinSpawn.getPosition()),
                            new Rotation3f(firstJoinSpawn.getRotation()),
                            teleport -> world.execute(() -> {
                                // The teleport event is fired with the SPAWN back-location type
                                // before the Teleport component is attached. Handlers therefore
                                // see the teleport before it is put on the entity.
                                EventUtils.executePlayerTeleportEvent(store, playerRef, player, teleport, BackManager.BackLocationType.SPAWN);
                                // Attaching the computed Teleport to the player's entity is what
                                // applies the move. The success message is sent after it.
                                store.addComponent(playerRef, Teleport.getComponentType(), teleport);
                                MessageUtils.sendTranslated(player, "essentialsplus.spawn.success");
                            })
                    ))
            );
        });
    }
}
