/*
 * Toggles free camera mode for the player who runs the command. The current state is read from the
 * shared freecam list, the opposite mode is sent to the client as a camera packet, and then the
 * list and a translated chat message are updated to match. A variant registered in the constructor
 * handles targeting another player under its own permission.
 */
package de.rennetia.essentialsplus.features.player.status.freecam.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.camera.SetFlyCameraMode;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.freecam.FreecamListener;
import de.rennetia.essentialsplus.features.player.status.freecam.commands.variants.FreecamOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

@SuppressWarnings({"NullableProblems", "deprecation"})
public class CommandFreecam extends AbstractPlayerCommand {

    public CommandFreecam() {
        super("freecam", "Toggle free camera mode.");
        this.addAliases("efreecam");
        this.requirePermission("essentialsplus.freecam.self");
        // The variant carries the separate permission for acting on others, while this command
        // only requires the self permission.
        this.addUsageVariant(new FreecamOtherCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The toggle is handed to the interception manager as a lambda instead of running directly
        // in execute.
        CommandInterceptionManager.executeWithInterception(commandContext, this.getName(), () -> {
            // The new mode is the inverse of what the list records: a UUID absent from the list
            // yields true and enables freecam, and the client's actual camera state is never
            // consulted.
            boolean newMode = !FreecamListener.isInFreecam(playerRef.getUuid());
            SetFlyCameraMode setFlyCameraMode = new SetFlyCameraMode(newMode);
            // The packet goes out first, and both branches then bring the list in line with the
            // mode just sent, so the next call flips it back.
            playerRef.getPacketHandler().write(setFlyCameraMode);
            if (newMode) {
                FreecamListener.addToFreecam(playerRef.getUuid());
                MessageUtils.sendTranslated(playerRef, "essentialsplus.freecam.enabled");
            } else {
                FreecamListener.removeFromFreecam(playerRef.getUuid());
                MessageUtils.sendTranslated(playerRef, "essentialsplus.freecam.disabled");
            }
        });

    }
}
