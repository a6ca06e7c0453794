/*
 * Toggles freeze for every player in every loaded world, invoked as the "all" subcommand of
 * freeze. The sender must be a player with a valid entity. The toggle then runs inside the
 * interception manager under "freeze all". For each world it schedules a task on that world which
 * walks the world's players and flips each one independently with the same zero-or-default speed
 * logic as the self command. Each player is flipped on their own: with A frozen and B not, A ends
 * up unfrozen and B frozen, so a mixed set is inverted rather than made uniform.
 */
package de.rennetia.essentialsplus.features.player.status.freeze.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to toggle freeze mode for all players.
 */
public class FreezeAllCommand extends CommandBase {

    /**
     * Constructor.
     */
    public FreezeAllCommand() {
        super("all", "Freeze all players in all worlds.");
        this.requirePermission("essentialsplus.freeze.all");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Console and other non-player senders are refused, and the error message is filled with
        // the sender's username as the {player} value.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", context.sender().getUsername()));
            return;
        }

        // Get ref of sender
        Ref<EntityStore> senderRef = context.senderAsPlayerRef();
        // A player sender with a missing or stale entity reference is refused before any world is
        // touched.
        if (senderRef == null || !senderRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // Fetched once here and captured by every world task, so all worlds update the same frozen
        // set.
        FreezeManager freezeManager = FreezeManager.getInstance();

        // The interception key combines the parent name and this subcommand's name, giving "freeze
        // all".
        CommandInterceptionManager.executeWithInterception(context, "freeze " + getName(), () -> {
            // Loop through worlds and toggle freeze for their players
            for (World targetWorld : Universe.get().getWorlds().values()) {
                // Each world's player list is read and its components changed inside that world's
                // own execute task, not on the thread that ran the command.
                targetWorld.execute(() -> {
                    for (PlayerRef playerRef : targetWorld.getPlayerRefs()) {
                        // Get ref of player
                        Ref<EntityStore> ref = playerRef.getReference();
                        // Check if ref is valid
                        if (ref == null || !ref.isValid()) {
                            // Players without a live entity are skipped silently and keep their
                            // current freeze state.
                            continue;
                        }

                        // The store comes from the player's own reference, so the component lookup
                        // uses the world the player is actually in.
                        Store<EntityStore> targetStore = ref.getStore();

                        // Get movement manager
                        MovementManager movementManager = targetStore.getComponent(ref, MovementManager.getComponentType());

                        // Check if player is frozen
                        if (freezeManager.isFrozen(playerRef)) {
                            freezeManager.removeFrozenPlayer(playerRef.getUuid());

                            // Reset movement settings
                            MovementSettings frozenSettings = movementManager.getSettings();
                            frozenSettings.baseSpeed = MovementConfig.DEFAULT_MOVEMENT.getBaseSpeed();
                            frozenSettings.jumpForce = MovementConfig.DEFAULT_MOVEMENT.getJumpForce();
                            frozenSettings.horizontalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getHorizontalFlySpeed();
                            frozenSettings.verticalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getVerticalFlySpeed();

                            // Pushes the restored defaults to this player; each affected player
                            // also gets their own disabled or enabled message.
                            movementManager.update(playerRef.getPacketHandler());

                            MessageUtils.sendTranslated(playerRef, "essentialsplus.freeze.disabled");
                        } else {
                            freezeManager.addFrozenPlayer(playerRef.getUuid());

                            // Set movement settings to frozen
                            MovementSettings frozenSettings = movementManager.getSettings();
                            frozenSettings.baseSpeed = 0.0f;
                            frozenSettings.jumpForce = 0.0f;
                            frozenSettings.horizontalFlySpeed = 0.0f;
                            frozenSettings.verticalFlySpeed = 0.0f;

                            // Pushes the zeroed speeds to this player before the enabled message
                            // is sent.
                            movementManager.update(playerRef.getPacketHandler());

                            MessageUtils.sendTranslated(playerRef, "essentialsplus.freeze.enabled");
                        }
                    }
                });
            }

            // Send message
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.freeze.success.all");
        });
    }
}
