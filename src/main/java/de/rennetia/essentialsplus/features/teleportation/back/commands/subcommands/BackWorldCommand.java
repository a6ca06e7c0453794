/*
 * Sends a player back to the last location recorded for a world change. execute checks, in order,
 * that the player reference exists and that the player is alive. It then checks that a WORLD entry
 * is stored and retrievable and that transform and head rotation components exist, and reports a
 * translated error at the first failure. It then packs the destination plus current position and
 * facing into a TeleportWarmupAction and passes the teleport itself to CommandInterceptionManager
 * as a lambda. Inside, the teleport is resolved on the destination world and attached to the
 * player on the command's world.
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
 * Teleport to last world locations (other world).
 */
public class BackWorldCommand extends AbstractPlayerCommand {

    /**
     * Constructor.
     */
    public BackWorldCommand() {
        // Subcommand name "world" and its help text; the permission node on the next line
        // restricts who may run it.
        super("world", "Teleport to your last other world location.");
        this.requirePermission("essentialsplus.back.self.world");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world){
        // Handled before any playerRef access; the message is sent to the command sender since no
        // player is available.
        if (playerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        BackManager backManager = EssentialsPlus.getBackManager();

        // The no_location message gets {type} replaced with "WORLD"; retrieval is checked for null
        // separately because a stored entry may still fail to load.
        if (!backManager.hasLastLocation(playerRef.getUuid(), BackManager.BackLocationType.WORLD)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.back.error.no_location",
                    Map.of("{type}", "WORLD"));
            return;
        }

        BackManager.BackLocation backLocation = backManager.getLastLocation(playerRef.getUuid(), BackManager.BackLocationType.WORLD);
        if (backLocation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.back.error.retrieve_location");
            return;
        }

        // Current position and head rotation seed the warmup action; without both, the command
        // ends before any teleport is queued.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

        if (transform == null || headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Built as a new vector so later movement does not alter the origin captured for the
        // warmup.
        Vector3d currentPos = new Vector3d(transform.getPosition());

        // Create warmup action for interception
        TeleportWarmupAction warmupAction = new TeleportWarmupAction(
            backLocation.getWorld(), new Vector3d(backLocation.getPosition()), currentPos, new Rotation3f(headRotation.getRotation())
        );

        // Execute with teleport interception
        CommandInterceptionManager.executeWithTeleportInterception(
                playerRef, "back", world, warmupAction, TeleportManager.TeleportType.BACK,
                () -> {
                    // Create safe teleport for BACK
                    backLocation.getWorld().execute(() -> {
                        // Executed on the destination world, which for this command usually
                        // differs from the player's; the teleport is handed to the callback once
                        // ready.
                        TeleportUtils.createSafeTeleportAsync(
                            backLocation.getWorld(),
                            new Vector3d(backLocation.getPosition()),
                            new Rotation3f(backLocation.getRotation()),
                            (teleport) -> {
                                // Returns to the command's world, where store and ref live, before
                                // firing the teleport event and then adding the Teleport
                                // component.
                                world.execute(() -> {
                                    // Execute PlayerTeleportEvent
                                    EventUtils.executePlayerTeleportEvent(
                                            store, ref, playerRef, teleport, BackManager.BackLocationType.BACK
                                    );

                                    // Add safe teleport
                                    store.addComponent(ref, Teleport.getComponentType(), teleport);

                                    // Comes after the Teleport component is attached, so the
                                    // success message follows the queued move.
                                    MessageUtils.sendTranslated(playerRef, "essentialsplus.back.success");
                                });
                            }
                        );
                    });
                }
        );
    }
}
