/*
 * Defines the /fly command (alias efly), which toggles flight permission for the player who runs
 * it and needs the essentialsplus.fly.self permission. FlyOtherCommand is attached as a usage
 * variant for another form of the command. The toggle runs inside a lambda passed to
 * CommandInterceptionManager.executeWithInterception with the command name. That lambda flips
 * MovementSettings.fly, pushes the settings through MovementManager.update, and records the new
 * state in FlyStatusManager, where FallDamageListener reads it. When turning fly off, it also
 * clears an active flying state and sends SetMovementStates to the client.
 */
package de.rennetia.essentialsplus.features.player.status.fly.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.packets.player.SetMovementStates;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;
import de.rennetia.essentialsplus.features.player.status.fly.commands.variants.FlyOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandFly extends AbstractPlayerCommand {

    public CommandFly() {
        // "fly" is also the name that getName() hands to the interception manager.
        super("fly", "Toggle fly mode for yourself.");
        this.addAliases("efly");
        this.requirePermission("essentialsplus.fly.self");
        this.addUsageVariant(new FlyOtherCommand());
    }

    /**
     * Store and ref locate the sender's entity, whose components are read below.
     */
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {

            // Hole Movement Manager
            MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
            // Without this component nothing is changed and only an error message is sent.
            if (movementManager == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            // Toggle Fly-Modus
            MovementSettings settings = movementManager.getSettings();
            // Any mode other than Disabled counts as on. For example, Allowed gives newFlyState
            // false and sets Disabled, while Disabled gives true and sets Allowed.
            boolean newFlyState = (settings.fly == FlyMode.Disabled);
            // The settings object is changed in place, which must happen before update sends it.
            settings.fly = newFlyState ? FlyMode.Allowed : FlyMode.Disabled;

            // Aktualisiere Movement Manager
            movementManager.update(playerRef.getPacketHandler());

            // Speichere Zustand in unsere eigene map
            FlyStatusManager flyStatusManager = FlyStatusManager.getInstance();
            // Stored after the update, so FlyStatusManager matches the settings just sent.
            flyStatusManager.setFly(playerRef, newFlyState);

            // Feedback an Spieler
            if (newFlyState) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.fly.enabled");
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.fly.disabled");

                // WICHTIG: Beende aktiven Flug-Status
                MovementStatesComponent movementStatesComponent =
                        store.getComponent(ref, MovementStatesComponent.getComponentType());
                // If the component is missing, the disable message has already gone out but no
                // flight stop is sent.
                if (movementStatesComponent != null) {
                    MovementStates states = movementStatesComponent.getMovementStates();
                    // The packet is sent only when the player is flying at that moment.
                    if (states.flying) {
                        states.flying = false;
                        // The server-side flag was cleared just above, and this tells the client
                        // with SavedMovementStates(false) so both sides stop flying.
                        playerRef.getPacketHandler().write(
                            new SetMovementStates(
                                new SavedMovementStates(false)
                            )
                        );
                    }
                }
            }
        });
    }
}
