/*
 * Handles the 'all' subcommand that sends every player in every loaded world to their resolved
 * spawn. Only a player with a valid entity reference may run it. Inside the intercepted callback,
 * each world gets a queued task that handles each of its players in turn: it resolves a spawn,
 * fires the teleport event recorded as a SPAWN back location, and attaches a Teleport component.
 * The sender then gets an overall success message.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SpawnAllCommand extends CommandBase {

    public SpawnAllCommand() {
        super("all", "Teleport all players to spawn in all worlds.");
        this.requirePermission("essentialsplus.spawn.all");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Non-player senders such as the console are refused with the player-not-found message
        // carrying the sender's username.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", context.sender().getUsername()));
            return;
        }

        Ref<EntityStore> senderRef = context.senderAsPlayerRef();
        if (senderRef == null || !senderRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "spawn", () -> {
            for (World targetWorld : Universe.get().getWorlds().values()) {
                // Each world's entity store is read inside a task given to that world's execute,
                // not directly on the command's call path.
                targetWorld.execute(() -> {
                    Store<EntityStore> store = targetWorld.getEntityStore().getStore();
                    for (PlayerRef playerRef : targetWorld.getPlayerRefs()) {
                        Ref<EntityStore> ref = playerRef.getReference();
                        // Players without a valid entity reference, without a transform, or
                        // without a resolvable spawn are skipped silently; the sender is not told
                        // how many were skipped.
                        if (ref == null || !ref.isValid()) {
                            continue;
                        }

                        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                        if (transform == null) {
                            continue;
                        }

                        // The result supplies both the destination world and the transform, so a
                        // player may be sent to a different world than the one being scanned.
                        SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveForCommand(playerRef, targetWorld, null);
                        if (result == null) {
                            continue;
                        }

                        Teleport teleport = Teleport.createForPlayer(
                            result.getWorld(),
                            new Vector3d(result.getTransform().getPosition()),
                            result.getTransform().getRotation().clone()
                        );
                        // The teleport event fires before the Teleport component is attached, with
                        // the SPAWN back-location type passed along.
                        EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport, BackManager.BackLocationType.SPAWN);
                        store.addComponent(ref, Teleport.getComponentType(), teleport);
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.spawn.success");
                    }
                });
            }

            // Sent right after every world has been handed its task, whatever happened to
            // individual players.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.success.all");
        });
    }
}
