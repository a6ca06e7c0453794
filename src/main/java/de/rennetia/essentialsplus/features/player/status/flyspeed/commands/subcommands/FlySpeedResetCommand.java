/*
 * Resets the sender's horizontal and vertical fly speeds to the values in
 * MovementConfig.DEFAULT_MOVEMENT; it is the "reset" subcommand of CommandFlySpeed. The sender's
 * UUID is resolved to a PlayerRef and the entity reference is validated. Then, on the player's
 * world, the parent's fly permission check runs before the new settings are written and sent
 * through the packet handler.
 */
package de.rennetia.essentialsplus.features.player.status.flyspeed.commands.subcommands;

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

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.flyspeed.commands.CommandFlySpeed;

import java.util.UUID;

import javax.annotation.Nonnull;

public class FlySpeedResetCommand extends CommandBase {

    public FlySpeedResetCommand() {
        super("reset", "Reset your fly speed to the default value.");
        this.requirePermission("essentialsplus.flyspeed.self");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        UUID senderUuid = context.sender().getUuid();
        // A sender whose UUID matches no player gets the player-only error, and nothing is
        // scheduled.
        PlayerRef playerRef = Universe.get().getPlayer(senderUuid);

        if (playerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_only");
            return;
        }

        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();

        // The check and the writes run inside the player's world execute callback. Messages sent
        // from there arrive after executeSync has returned.
        world.execute(() -> {
            // This is the same rule as setting a speed. The player needs fly granted in
            // FlyStatusManager or must be in Creative mode; otherwise the speeds are left
            // unchanged.
            if (!CommandFlySpeed.canUseFlySpeed(store, ref, playerRef)) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.flyspeed.error.no_fly");
                return;
            }

            MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
            if (movementManager == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            MovementSettings settings = movementManager.getSettings();
            // The result equals CommandFlySpeed.applyFlySpeed with multiplier 1.0, because each
            // default times 1.0 stays the default.
            settings.horizontalFlySpeed = MovementConfig.DEFAULT_MOVEMENT.getHorizontalFlySpeed();
            settings.verticalFlySpeed   = MovementConfig.DEFAULT_MOVEMENT.getVerticalFlySpeed();
            // The restored speeds only reach the player once update sends them through the packet
            // handler.
            movementManager.update(playerRef.getPacketHandler());

            MessageUtils.sendTranslated(playerRef, "essentialsplus.flyspeed.reset.success");
        });
    }
}
