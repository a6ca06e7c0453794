/*
 * Handles the freeze command when given a player name. It resolves the name to an online player
 * and checks that the player's entity reference is valid. It finds the player's world through the
 * entity store's external data. It then toggles that player's freeze inside the world's execute
 * task, using the same zero-or-default speed logic. Errors go to the sender, while the enabled or
 * disabled notice goes to the target. This path calls no interception manager.
 */
package de.rennetia.essentialsplus.features.player.status.freeze.commands.variants;

import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to toggle freeze mode for another player.
 */
public class FreezeOtherCommand extends CommandBase {

    /**
     * Parsed as a plain string, so any text is accepted at parse time; online-player suggestions
     * only help completion, and an unknown name is caught later by the resolver.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player",
            "Toggle freeze mode for another player.", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    /**
     * Constructor.
     */
    public FreezeOtherCommand() {
        // Only a description is given, with no name, since this is registered as a usage variant
        // of the parent freeze command.
        super("Toggle freeze mode for another player.");
        this.requirePermission("essentialsplus.freeze.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);

        // Get player ref of other player by username
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // A null result means no player matched the name, and the typed name is echoed back in the
        // error message.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // Get ref of target player
        var targetRef = targetPlayerRef.getReference();

        // Check if ref is valid
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        FreezeManager freezeManager = FreezeManager.getInstance();

        var targetStore = targetRef.getStore();

        // Get world where target player is located
        World targetWorld = targetStore.getExternalData().getWorld();

        // Toggle freeze for target player
        targetWorld.execute(() -> {
            // Get movement manager
            MovementManager movementManager = targetStore.getComponent(targetRef, MovementManager.getComponentType());

            // Check if player is frozen
            if (freezeManager.isFrozen(targetPlayerRef)) {
                // Removal is by UUID after the PlayerRef-based check, so the sender gets no
                // confirmation; only the target is told.
                freezeManager.removeFrozenPlayer(targetPlayerRef.getUuid());

                // Reset movement settings
                MovementSettings frozenSettings = movementManager.getSettings();
                frozenSettings.baseSpeed = MovementConfig.DEFAULT_MOVEMENT.getBaseSpeed();
                frozenSettings.jumpForce = MovementConfig.DEFAULT_MOVEMENT.getJumpForce();
                frozenSettings.horizontalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getHorizontalFlySpeed();
                frozenSettings.verticalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getVerticalFlySpeed();

                // Sends the restored default speeds to the target player's connection, not the
                // sender's.
                movementManager.update(targetPlayerRef.getPacketHandler());

                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.freeze.disabled");
            } else {
                freezeManager.addFrozenPlayer(targetPlayerRef.getUuid());

                // Set movement settings to frozen
                MovementSettings frozenSettings = movementManager.getSettings();
                frozenSettings.baseSpeed = 0.0f;
                frozenSettings.jumpForce = 0.0f;
                frozenSettings.horizontalFlySpeed = 0.0f;
                frozenSettings.verticalFlySpeed = 0.0f;

                // Sends the zeroed speeds to the target player's connection before the enabled
                // notice is sent to that player.
                movementManager.update(targetPlayerRef.getPacketHandler());

                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.freeze.enabled");
            }
        });

    }
}
