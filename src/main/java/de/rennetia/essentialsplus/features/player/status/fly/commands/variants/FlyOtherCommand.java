/*
 * Toggles whether a named player may fly, on behalf of whoever runs the command. The name is
 * resolved to a PlayerRef and its entity reference is checked. The actual change is then scheduled
 * on the target's world, where it flips MovementSettings.fly between Disabled and Allowed, sends
 * the settings through the target's packet handler and records the new state in FlyStatusManager.
 * The sender and the target are both notified. When fly is turned off, any current flying state is
 * cleared as well.
 */
package de.rennetia.essentialsplus.features.player.status.fly.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.packets.player.SetMovementStates;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;

import java.util.Map;

import javax.annotation.Nonnull;

public class FlyOtherCommand extends CommandBase {

    /**
     * The argument is a plain string, so any text is accepted; online-player names are only
     * offered as suggestions, and the lookup below decides whether the name matches anyone.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = withRequiredArg(
            "player",
            "Toggle fly mode for another player.",
            ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public FlyOtherCommand() {
        super("Toggle fly mode for another player.");
        this.requirePermission("essentialsplus.fly.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        // A null result means no player matched the given name, and the command stops after
        // telling the sender.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);

        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // Both a missing reference and an invalid one stop the command before the entity store is
        // touched.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        // The target's own world is used, not the sender's, so the reads and writes below run
        // through that world's execute queue.
        World targetWorld = targetStore.getExternalData().getWorld();

        // The lambda runs later on the target's world, so all the messages sent inside it arrive
        // after executeSync has already returned.
        targetWorld.execute(() -> {
            MovementManager movementManager = targetStore.getComponent(targetRef, MovementManager.getComponentType());
            if (movementManager == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            MovementSettings settings = movementManager.getSettings();
            // flyEnabled holds the new state rather than the old one. It is true only when fly was
            // Disabled. Example: Disabled gives true and becomes Allowed; any other mode gives
            // false and becomes Disabled.
            boolean flyEnabled = settings.fly == FlyMode.Disabled;

            settings.fly = flyEnabled ? FlyMode.Allowed : FlyMode.Disabled;
            // The changed fly mode is pushed to the target through its packet handler.
            movementManager.update(targetPlayerRef.getPacketHandler());

            FlyStatusManager flyStatusManager = FlyStatusManager.getInstance();
            // The same boolean is stored here, and CommandFlySpeed.canUseFlySpeed reads it to let
            // players use flyspeed outside Creative.
            flyStatusManager.setFly(targetPlayerRef, flyEnabled);

            if (flyEnabled) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.fly.enabled.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.fly.enabled");
            } else {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.fly.disabled.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.fly.disabled");

                // If the target is flying at this moment, the server-side flying flag is cleared
                // and a SetMovementStates packet is sent. A missing component, or a player who is
                // not flying, skips this step.
                MovementStatesComponent movementStatesComponent =
                        targetStore.getComponent(targetRef, MovementStatesComponent.getComponentType());
                if (movementStatesComponent != null) {
                    MovementStates movementStates = movementStatesComponent.getMovementStates();
                    if (movementStates.flying) {
                        movementStates.flying = false;
                        targetPlayerRef.getPacketHandler().write(new SetMovementStates(new SavedMovementStates(false)));
                    }
                }
            }
        });
    }
}
