/*
 * Sends a living player back to the location stored under TELEPORT, which is recorded for generic
 * teleports. After the player and entry checks, it records the current position and head rotation
 * in a warmup action. It then hands the interception manager a task that builds a safe teleport on
 * the destination world and applies it on the caller's world. Failures send a translated message
 * and return early.
 */
package de.rennetia.essentialsplus.features.teleportation.back.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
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

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Implements the /back teleport subcommand - teleports to the last generic teleport location
 */
public class BackTeleportCommand extends AbstractPlayerCommand {

    /**
     * The description lists the generic teleports that share this slot. The permission node
     * essentialsplus.back.self.teleport guards only this variant.
     */
    public BackTeleportCommand() {
        super("teleport", "Teleport to your last generic teleport location (top/bottom/jumpto/rtp).");
        this.requirePermission("essentialsplus.back.self.teleport");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Check if playerRef is null
        if (playerRef == null) {
            // Without a player reference, the error goes to whoever issued the command through the
            // context.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            // The dead check comes first, so a dead player gets this refusal instead of a location
            // lookup.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        // Get the BackManager
        BackManager backManager = EssentialsPlus.getBackManager();

        // Check if player has a generic teleport location
        if (!backManager.hasLastLocation(playerRef.getUuid(), BackManager.BackLocationType.TELEPORT)) {
            // TELEPORT fills the {type} placeholder so the generic no-location message names this
            // slot.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.back.error.no_location", Map.of("{type}", "TELEPORT"));
            return;
        }

        // Get the saved teleport location
        BackManager.BackLocation lastLocation = backManager.getLastLocation(playerRef.getUuid(), BackManager.BackLocationType.TELEPORT);
        // Even after hasLastLocation passed, the lookup can yield null; that is reported with the
        // retrieve_location message.
        if (lastLocation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.back.error.retrieve_location");
            return;
        }

        // Get current player position and rotation
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());
        // A missing transform or head rotation leaves no start point or facing for the warmup, so
        // the command ends.
        if (transform == null || headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Get current position
        Vector3d currentPos = new Vector3d(transform.getPosition());

        // \u2500\u2500 Interceptions \u2500\u2500
        // Apply teleport interception
        TeleportWarmupAction teleportAction = new TeleportWarmupAction(lastLocation.getWorld(), new Vector3d(lastLocation.getPosition()), currentPos, new Rotation3f(headRotation.getRotation()));
        // The warmup action holds copies of the destination and current positions plus the current
        // head rotation. The interception manager controls when the lambda runs, under the key
        // back and type BACK. The lambda runs on the destination world, where
        // createSafeTeleportAsync builds the teleport from the stored position and rotation.
        CommandInterceptionManager.executeWithTeleportInterception(playerRef, "back", world, teleportAction, TeleportManager.TeleportType.BACK, () -> lastLocation.getWorld().execute(() ->
            TeleportUtils.createSafeTeleportAsync(lastLocation.getWorld(), new Vector3d(lastLocation.getPosition()), new Rotation3f(lastLocation.getRotation()), teleport -> {
                // The callback's result is applied on the caller's world executor, which owns
                // store and ref.
                world.execute(() -> {
                    // A teleport event with type BACK is raised with the computed teleport before
                    // the player is moved.
                    EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport, BackManager.BackLocationType.BACK);
                    // Adding the Teleport component to the player's ref moves the player; the
                    // success message is sent after that.
                    store.addComponent(ref, Teleport.getComponentType(), teleport);
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.back.success");
                });
            })
        ));
    }
}
