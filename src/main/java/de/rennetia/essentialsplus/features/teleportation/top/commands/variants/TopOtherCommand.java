/*
 * Moves a named online player to the highest block position found above the column they stand in,
 * as an admin variant of the top command. The name is resolved on the calling thread. Reading the
 * player's transform, searching for the new position, firing the teleport event and attaching the
 * Teleport component all run inside a task queued on the target's world. Each failure stage sends
 * the sender a translated message, and on success both the sender and the target are told.
 */
package de.rennetia.essentialsplus.features.teleportation.top.commands.variants;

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
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.top.commands.CommandTop;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class TopOtherCommand extends CommandBase {
    @Nonnull
    private final RequiredArg<String> targetPlayerArg;


    public TopOtherCommand() {
        super("Teleport another player to the top of their position.");
        // The argument is parsed as a plain string, so any text is accepted here; the
        // online-player type only supplies suggestions, and whether the player exists is checked
        // by the name lookup below.
        this.targetPlayerArg = withRequiredArg("player", "Teleport another player to the top.", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

        requirePermission("essentialsplus.top.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = this.targetPlayerArg.get(context);
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName)
            );
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A reference can exist yet be invalid, so both null and isValid are checked before its
        // store is used.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();

        // Component reads and writes are queued on the target's own world rather than done on the
        // command thread; the messages inside are sent only once this task runs.
        targetWorld.execute(() -> {
            TransformComponent transform = targetStore.getComponent(targetRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername())
                );
                return;
            }

            Vector3d currentPos = new Vector3d(transform.getPosition());
            // Flooring before the cast keeps negative coordinates in the containing block: x =
            // -3.7 floors to -4, whereas a plain int cast would truncate to -3.
            Integer x = (int) Math.floor(currentPos.x);
            Integer z = (int) Math.floor(currentPos.z);

            Vector3d newPos = CommandTop.getHighestBlockPosition(targetWorld, x, z);
            // A null result from the highest-block search means no usable spot was found, and the
            // player is not moved.
            if (newPos == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.no_save_teleport_location");
                return;
            }

            Teleport teleport = Teleport.createForPlayer(targetWorld, newPos, new Rotation3f(transform.getRotation()));

            // The event is fired with back-location type TELEPORT before the Teleport component is
            // attached to the target entity.
            EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport, BackManager.BackLocationType.TELEPORT);
            targetStore.addComponent(targetRef, Teleport.getComponentType(), teleport);

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.top.success.other",
                    Map.of("{player}", targetPlayerRef.getUsername())
            );
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.top.success");
        });
    }
}
