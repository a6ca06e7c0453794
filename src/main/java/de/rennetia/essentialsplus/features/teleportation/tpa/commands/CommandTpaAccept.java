/*
 * Accepts the pending teleport request addressed to the player running the command. The request is
 * looked up by that player's UUID and removed from the TPA manager. The code then branches on
 * direction: for a tpahere request the accepting player moves to the requester, otherwise the
 * requester moves to the accepting player. In both branches the destination is copied, wrapped in
 * a TeleportWarmupAction and passed with a callback to the command interception manager. That
 * callback fires the teleport event, attaches the Teleport component and notifies both players.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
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
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPARequest;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class CommandTpaAccept extends AbstractPlayerCommand {

    public CommandTpaAccept() {
        super("tpaaccept", "Accept a teleport request");
        requirePermission("essentialsplus.tpaaccept");
        addAliases("tpaccept", "tpyes", "tpayes", "etpaaccept");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef player, @Nonnull World world) {
        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            // A dead player cannot accept, and the request is left in place, so it can still be
            // accepted later.
            MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
            return;
        }
        TPAManager tpaManager = EssentialsPlus.getTpaManager();
        EssentialsPlus.getTeleportManager();

        // Requests are looked up by the UUID of the player who received them, not the one who sent
        // them.
        TPARequest request = tpaManager.getRequest(player.getUuid());

        if (request == null) {
            MessageUtils.sendTranslated(player, "essentialsplus.tpa.error.no_pending");
            return;
        }

        // Check if requester is still online
        UUID requesterUuid = request.getRequester();
        PlayerRef requester = Universe.get().getPlayer(requesterUuid);

        // If the requester has left or their reference is no longer valid, the stale request is
        // removed, so the next accept does not find it again.
        if (requester == null || !requester.isValid()) {
            MessageUtils.sendTranslated(player, "essentialsplus.tpa.error.requester_offline");
            tpaManager.removeRequest(player.getUuid());
            return;
        }

        // The request is removed before interception starts, so a second accept issued while the
        // first is pending finds nothing.
        tpaManager.removeRequest(player.getUuid());

        if (request.isTpaHere()) {
            // Requester wants Target (this player) to come to them.
            World targetWorld = Universe.get().getWorld(player.getWorldUuid());
            World requesterWorld = Universe.get().getWorld(requester.getWorldUuid());
            // Both positions are copied into new vectors now, so the destination is where the
            // requester stood at acceptance, not where they stand when the callback runs.
            Vector3d targetPosition = new Vector3d(requester.getTransform().getPosition());
            Vector3d currentPosition = new Vector3d(player.getTransform().getPosition());

            // The warmup action gets the destination world and position, the moving player's
            // current position and a cloned rotation; interception is keyed to the accepting
            // player, the tpahere name and that player's world.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(requesterWorld, targetPosition, currentPosition, requester.getTransform().getRotation().clone());

            // Warmup Interception
            CommandInterceptionManager.executeWithTeleportInterception(player, "tpahere", targetWorld, warmupAction, TeleportManager.TeleportType.TPA, () -> {
                // Unlike the position, the rotation is read from the requester again at the moment
                // the callback runs.
                Teleport teleport = Teleport.createForPlayer(requesterWorld, targetPosition, requester.getTransform().getRotation().clone());

                // Fire the player teleport event
                EventUtils.executePlayerTeleportEvent(store, ref, player, teleport, BackManager.BackLocationType.TPA);

                Ref<EntityStore> playerRef = player.getReference();

                // The accepting player's reference is fetched again here, and the Teleport
                // component is attached through that reference's own store.
                playerRef.getStore().addComponent(playerRef, Teleport.getComponentType(), teleport);
                MessageUtils.sendTranslated(player, "essentialsplus.tpa.teleporting", Map.of("{player}", requester.getUsername()));
                MessageUtils.sendTranslated(requester, "essentialsplus.tpa.accepted.requester", Map.of("{player}", player.getUsername()));
            });
        } else {
            // Requester wants to go to Target (this player).
            World requesterWorld = Universe.get().getWorld(requester.getWorldUuid());
            World targetWorld = Universe.get().getWorld(player.getWorldUuid());
            Vector3d targetPosition = new Vector3d(player.getTransform().getPosition());
            Vector3d requesterPosition = new Vector3d(requester.getTransform().getPosition());

            // Teleport the Requester
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(targetWorld, targetPosition, requesterPosition, player.getTransform().getRotation().clone());

            // Interception runs against the requester, under the tpa name and the requester's
            // world, because the requester is the player being teleported.
            CommandInterceptionManager.executeWithTeleportInterception(requester, "tpa", requesterWorld, warmupAction, TeleportManager.TeleportType.TPA, () -> {
                Teleport reteleport = Teleport.createForPlayer(targetWorld, targetPosition, player.getTransform().getRotation().clone());

                // Fire the player teleport event
                EventUtils.executePlayerTeleportEvent(requester.getReference().getStore(), requester.getReference(), requester, reteleport, BackManager.BackLocationType.TPA);

                Ref<EntityStore> requesterRef = requester.getReference();

                requesterRef.getStore().addComponent(requesterRef, Teleport.getComponentType(), reteleport);
                MessageUtils.sendTranslated(player, "essentialsplus.tpa.accepted.teleporting", Map.of("{player}", requester.getUsername()));
                MessageUtils.sendTranslated(requester, "essentialsplus.tpa.teleporting", Map.of("{player}", player.getUsername()));
            });
        }
    }
}
