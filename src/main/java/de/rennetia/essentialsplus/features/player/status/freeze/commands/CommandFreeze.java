/*
 * Toggles the calling player's frozen state. The freeze manager's record decides the direction. A
 * frozen player has four movement speeds restored to the configured defaults; anyone else has them
 * set to zero. The change is then sent through the player's packet handler and a translated
 * message confirms it. The constructor also attaches a named-player variant and an "all"
 * subcommand, so only the bare form reaches this execute.
 */
package de.rennetia.essentialsplus.features.player.status.freeze.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;
import de.rennetia.essentialsplus.features.player.status.freeze.commands.subcommands.FreezeAllCommand;
import de.rennetia.essentialsplus.features.player.status.freeze.commands.variants.FreezeOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to toggle freeze mode.
 */
public class CommandFreeze extends AbstractPlayerCommand {

    /**
     * Constructor.
     */
    public CommandFreeze() {
        super("freeze", "Toggle freeze mode.");
        this.addAliases("efreeze");
        // Covers only the self form; the variant and the subcommand each require their own
        // permission.
        this.requirePermission("essentialsplus.freeze.self");
        this.addUsageVariant(new FreezeOtherCommand());
        this.addSubCommand(new FreezeAllCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The whole toggle is passed as a lambda under the key "freeze", so whether and when it
        // runs is left to the interception manager.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            FreezeManager freezeManager = FreezeManager.getInstance();

            // Reads the sender's movement component from the entity store; null means this entity
            // has none, and the toggle stops before touching freeze state.
            MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());

            // Return if player data not found
            if (movementManager == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            // Check if player is frozen
            if (freezeManager.isFrozen(playerRef)) {
                // Removal is keyed by UUID while the check above takes the PlayerRef, so both must
                // identify the same player.
                freezeManager.removeFrozenPlayer(playerRef.getUuid());

                // Reset movement settings
                MovementSettings frozenSettings = movementManager.getSettings();
                // Only these four fields are reset, and to the config defaults rather than to
                // values held before freezing; other movement settings are left as they were.
                frozenSettings.baseSpeed = MovementConfig.DEFAULT_MOVEMENT.getBaseSpeed();
                frozenSettings.jumpForce = MovementConfig.DEFAULT_MOVEMENT.getJumpForce();
                frozenSettings.horizontalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getHorizontalFlySpeed();
                frozenSettings.verticalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getVerticalFlySpeed();

                // The assignments only change the settings object, and this call hands it the
                // player's packet handler so the new values are pushed to that player.
                movementManager.update(playerRef.getPacketHandler());

                // Send message
                MessageUtils.sendTranslated(playerRef, "essentialsplus.freeze.disabled");
            } else {
                freezeManager.addFrozenPlayer(playerRef.getUuid());

                // Set movement settings to frozen
                MovementSettings frozenSettings = movementManager.getSettings();
                // Zero speed, zero jump force and zero fly speeds cover walking, jumping and
                // flying, which together hold the player in place.
                frozenSettings.baseSpeed = 0.0f;
                frozenSettings.jumpForce = 0.0f;
                frozenSettings.horizontalFlySpeed = 0.0f;
                frozenSettings.verticalFlySpeed = 0.0f;

                movementManager.update(playerRef.getPacketHandler());

                // Send message
                MessageUtils.sendTranslated(playerRef, "essentialsplus.freeze.enabled");
            }
        });
    }
}
