/*
 * Toggles moonwalk mode for a named online player on behalf of the command sender. The name is
 * resolved to a player and its entity reference is checked. The toggle itself is then scheduled on
 * the target's world. There it reads the current state from MoonwalkListener, teleports the player
 * in place with an adjusted or unchanged rotation, and records the new state. Both the sender and
 * the target are then messaged.
 */
package de.rennetia.essentialsplus.features.player.moonwalk.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.moonwalk.commands.MoonwalkListener;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MoonwalkOtherCommand extends CommandBase {
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player", "Toggle moonwalk mode for another player.", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public MoonwalkOtherCommand() {
        super("Toggle moonwalk mode for another player.");
        this.requirePermission("essentialsplus.moonwalk.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = this.targetPlayerArg.get(context);

        // A null result means no player by that name was found, so the sender gets an error and
        // nothing changes.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();

        // Stops before any store access when the reference is missing or no longer valid.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();

        // Component reads, the teleport and the state change all run inside this world task, so
        // the mode is decided from the state at the time the task runs.
        targetWorld.execute(() -> {
            // The new mode is the inverse of current membership, e.g. a player not in moonwalk
            // gets true.
            boolean newMode = !MoonwalkListener.isInMoonwalk(targetPlayerRef.getUuid());

            TransformComponent transform = targetStore.getComponent(targetRef, TransformComponent.getComponentType());
            if (newMode) {
                // Copies the current rotation so only its x component is overridden; the position
                // is reused unchanged.
                com.hypixel.hytale.math.vector.Rotation3f newRotation = new Rotation3f(transform.getRotation());
                newRotation.x = -0.4010920f;

                Teleport teleport = new Teleport(targetWorld, new Vector3d(transform.getPosition()), newRotation);
                // The teleport event runs before the Teleport component is added, using the same
                // teleport object.
                EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport);
                targetStore.addComponent(targetRef, Teleport.getComponentType(), teleport);

                // The player is marked as in moonwalk only after the teleport component is in
                // place.
                MoonwalkListener.addToMoonwalk(targetPlayerRef.getUuid());

                MessageUtils.sendTranslated(context.sender(), "essentialsplus.moonwalk.enabled.other", Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.moonwalk.enabled");
            } else {
                // Disabling teleports in place with the rotation unchanged, built through
                // createForPlayer rather than the constructor.
                Teleport teleport = Teleport.createForPlayer(targetWorld, new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation()));
                EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport);
                targetStore.addComponent(targetRef, Teleport.getComponentType(), teleport);

                MoonwalkListener.removeFromMoonwalk(targetPlayerRef.getUuid());

                MessageUtils.sendTranslated(context.sender(), "essentialsplus.moonwalk.disabled.other", Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.moonwalk.disabled");
            }
        });
    }
}
