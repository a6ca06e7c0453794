/*
 * Toggles moonwalk mode for the executing player, using MoonwalkListener's shared UUID list as the
 * only record of who is in the mode. Both branches read the player's TransformComponent and build
 * a Teleport at the current position. They pass it to EventUtils.executePlayerTeleportEvent,
 * attach it as a component, and only then update the list and send a translated confirmation.
 * Enabling replaces the rotation's x value with a fixed number; disabling sends the current
 * rotation again through Teleport.createForPlayer.
 */
package de.rennetia.essentialsplus.features.player.moonwalk.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.moonwalk.commands.variants.MoonwalkOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class CommandMoonwalk extends AbstractPlayerCommand {

    public CommandMoonwalk() {
        super("moonwalk", "Toggle moonwalk mode.");
        this.addAliases("emoonwalk");
        this.requirePermission("essentialsplus.moonwalk");
        this.requirePermission("essentialsplus.moonwalk.self");
        this.addUsageVariant(new MoonwalkOtherCommand());
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // The target mode is the opposite of current list membership, read before anything
            // changes, so repeated calls alternate between on and off.
            boolean newMode = !MoonwalkListener.isInMoonwalk(playerRef.getUuid());

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (newMode) {
                com.hypixel.hytale.math.vector.Rotation3f newRotation = new Rotation3f(transform.getRotation());
                newRotation.x = -0.4010920f;

                Teleport teleport = new Teleport(world, new Vector3d(transform.getPosition()), newRotation);
                // The teleport event is fired before the Teleport component is added to the
                // entity, so handlers run ahead of the teleport being attached.
                EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport);
                store.addComponent(ref, Teleport.getComponentType(), teleport);

                // Membership changes only after the teleport is queued, so isInMoonwalk still
                // reports the old state while the event fires.
                MoonwalkListener.addToMoonwalk(playerRef.getUuid());

                MessageUtils.sendTranslated(playerRef, "essentialsplus.moonwalk.enabled");
            } else {
                // Disabling keeps both position and rotation as they are, and builds the teleport
                // with Teleport.createForPlayer rather than the plain constructor used when
                // enabling.
                Teleport teleport = Teleport.createForPlayer(world, new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation()));
                EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport);
                store.addComponent(ref, Teleport.getComponentType(), teleport);

                MoonwalkListener.removeFromMoonwalk(playerRef.getUuid());

                MessageUtils.sendTranslated(playerRef, "essentialsplus.moonwalk.disabled");
            }
        });
    }
}
