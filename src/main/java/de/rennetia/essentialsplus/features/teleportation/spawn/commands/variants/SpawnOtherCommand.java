/*
 * Teleports another online player, named by the sender, to the spawn chosen by the spawn
 * resolution service for that player's current world. The sender can be any command sender, since
 * the only entity used is the target's. The target's entity is located from the typed name, and
 * the resolution runs inside the target's world. The whole operation is wrapped in the plain
 * command interception with no warmup. The safe teleport is built on the destination world, then
 * applied on the target's world. Both sender and target are then notified.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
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
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnResolutionService;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SpawnOtherCommand extends CommandBase {

    /**
     * The argument is a plain string with online-player suggestions. A typed name need not match a
     * suggestion and is only resolved when the command executes.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = withRequiredArg(
            "player", "Teleport another player to spawn.", ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public SpawnOtherCommand() {
        super("Teleport another player to spawn.");
        this.requirePermission("essentialsplus.spawn.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // There is no player-only or death check here, so the console can use this, and all errors
        // go to the sender.
        String targetName = targetPlayerArg.get(context);

        // An unknown name is reported back with the typed text in the {player} placeholder.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", java.util.Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A player found by name can still lack a live entity reference, which would make the
        // store lookups below fail.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();
        // The interception receives the command context and the "spawn" key, with the whole
        // resolution and teleport as its callback.
        CommandInterceptionManager.executeWithInterception(context, "spawn",
            () -> targetWorld.execute(() -> {
            // Resolution is done for the target in the target's own world. A null result means no
            // applicable spawn exists.
            SpawnResolutionService.ResolutionResult result = SpawnResolutionService.resolveForCommand(targetPlayerRef, targetWorld, null);
            if (result == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.error.no_spawn_set");
                return;
            }

            // The target's transform is only checked for presence; a missing one aborts with the
            // target's name in the message.
            TransformComponent transform = targetStore.getComponent(targetRef, TransformComponent.getComponentType());
            if (transform == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found", java.util.Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            // The safe teleport is built inside the destination world, with a copied position and
            // a cloned rotation so the resolved transform is not shared.
            result.getWorld().execute(() -> TeleportUtils.createSafeTeleportAsync(
                    result.getWorld(),
                    new Vector3d(result.getTransform().getPosition()),
                    result.getTransform().getRotation().clone(),
                    teleport -> targetWorld.execute(() -> {
                        EventUtils.executePlayerTeleportEvent(
                                targetStore, targetRef, targetPlayerRef, teleport,
                                BackManager.BackLocationType.SPAWN
                        );
                        targetStore.addComponent(targetRef, Teleport.getComponentType(), teleport);
                        // The sender gets a confirmation naming the target, and the target gets
                        // the plain success message.
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.success.other", java.util.Map.of("{player}", targetPlayerRef.getUsername()));
                        MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.spawn.success");
                    })
            ));
        }));
    }
}
