/*
 * Defines /setwarp (alias esetwarp, permission essentialsplus.setwarp), which saves the caller's
 * current position and head rotation as a new named warp. Execution runs a chain of guards: the
 * caller must not be dead, the name must not be taken, and the transform and head-rotation
 * components must be present. Each failed guard sends a translated message and returns. Only after
 * every guard passes is the warp built and handed to the warps manager, inside
 * CommandInterceptionManager.executeWithInterception under this command's name. The success
 * message is sent from the same block.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class CommandSetWarp extends AbstractPlayerCommand {

    private final RequiredArg<String> warpName;

    public CommandSetWarp() {
        super("setwarp", "Set a warp at your current location");
        // The name uses the generic string type, so completion of existing names is not offered
        // and the text is stored as typed.
        this.warpName = withRequiredArg("name", "The name of the warp", ArgTypes.STRING);
        addAliases("esetwarp");
        requirePermission("essentialsplus.setwarp");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead callers are turned away before any lookup, so nothing is read or written for them.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        String name = warpName.get(context);

        // Check if warp already exists
        if (warpsManager.warpExists(name)) {
            // An existing name is refused instead of overwritten, so this command never replaces a
            // warp; the name fills the {warp} placeholder.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.setwarp.error.already_exists",
                    Map.of("{warp}", name));
            return;
        }

        // Get current player position
        TransformComponent transform = store.getComponent(ref,
                TransformComponent.getComponentType());
        // Without a transform there is no position to save, so the command stops with the generic
        // player-data error.
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }
        HeadRotation headRotationComponent = store.getComponent(ref,
                HeadRotation.getComponentType());
        // Head rotation is required as well, because the warp records a facing together with the
        // location.
        if (headRotationComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Create and add warp
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // New Vector3d and Rotation3f objects are built from the component values rather than
            // passing the component's own objects. The world is the player's current world UUID.
            Warp warp = new Warp(name, new Vector3d(transform.getPosition()),
                    new Rotation3f(headRotationComponent.getRotation()), playerRef.getWorldUuid());
            // The warp is tagged with the server UUID taken from the configured network settings.
            warp.setServerUuid(EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid());
            // The plugin data directory is passed as a File together with the new warp.
            warpsManager.addWarp(warp,
                    EssentialsPlus.getPlugin().getDataDirectory().toFile());
            MessageUtils.sendTranslated(playerRef, "essentialsplus.setwarp.success",
                    Map.of("{warp}", name));
        });
    }
}
