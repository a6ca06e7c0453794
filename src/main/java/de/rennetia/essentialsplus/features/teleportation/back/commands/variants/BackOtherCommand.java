/*
 * Implements a permission-gated command that sends a named player back to the last location the
 * back manager stored for them, then reports the result to both the sender and that player.
 * Execution resolves the name to a player reference and checks that it has a live entity and a
 * stored back location. It then hops across world threads: the target's world reads its
 * components, the back location's world builds a safe teleport asynchronously, and the target's
 * world applies it. Each failure point sends a translated error to the sender and stops.
 */
package de.rennetia.essentialsplus.features.teleportation.back.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Registered without a player context, so a console or another player can run it against any
 * resolvable target.
 */
public class BackOtherCommand extends CommandBase {
    /**
     * Parsed as a plain string with only suggestions taken from online players, so a misspelled or
     * unknown name gets past parsing and is rejected by the resolver.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg(
            "player",
            "Teleport another player to their last location.",
            ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    /**
     * The description string doubles as the argument help text; the permission node gates the
     * whole command.
     */
    public BackOtherCommand() {
        super("Teleport another player to their last location.");
        this.requirePermission("essentialsplus.back.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Get target player name from args
        String targetName = this.targetPlayerArg.get(context);

        // Resolve player
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);

        // The resolver gives null when no player matches the typed name, and the raw typed text is
        // echoed back in the error.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // Get target entity components
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A player can be resolved yet have no usable entity reference, so component access below
        // would fail without this guard.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }


        EssentialsPlus.getTeleportManager();
        BackManager backManager = EssentialsPlus.getBackManager();
        
        // Check if target has a last location
        if (!backManager.hasLastLocation(targetPlayerRef.getUuid())) {
            // Checked by UUID, so the stored location follows the player rather than the typed
            // name.
            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.back.error.no_location.other",
                Map.of("{player}", targetPlayerRef.getUsername())
            );
            return;
        }

        BackManager.BackLocation backLocation = backManager.getLastLocation(targetPlayerRef.getUuid());

        // Even after the existence check the lookup can return null, and a distinct message key
        // separates this case from having no location at all.
        if (backLocation == null) {
            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.back.error.retrieve_location.other",
                Map.of("{player}", targetPlayerRef.getUsername())
            );
            return;
        }

        // Execute teleportation on the target's world thread
        Store<EntityStore> targetStore = targetRef.getStore();
        // The world is taken from the store's external data so that work on the target's
        // components is scheduled on the world that owns that store.
        World targetWorld = targetStore.getExternalData().getWorld();
        
        // Component reads are done inside the world's task queue rather than on the calling
        // command thread.
        targetWorld.execute(() -> {
            // Get transform component
            TransformComponent transform = targetStore.getComponent(
                    targetRef,
                    TransformComponent.getComponentType()
            );

            // Get head rotation component
            HeadRotation headRotation = targetStore.getComponent(
                    targetRef,
                    HeadRotation.getComponentType()
            );

            // Transform and head rotation are both required, and either missing gives the same
            // data-not-found error naming the target.
            if (transform == null) {
                MessageUtils.sendTranslated(
                        context.sender(),
                        "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername())
                );
                return;
            }
            if (headRotation == null) {
                MessageUtils.sendTranslated(
                        context.sender(),
                        "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername())
                );
                return;
            }

            Vector3d oldPos = new Vector3d(transform.getPosition());

            // Create the safe teleport on the back location's world thread
            final World finalTargetWorld = targetWorld;
            // The back location's world can differ from the target's current world, so the
            // safe-teleport lookup is scheduled there. It receives fresh vector and rotation
            // objects built from the stored values.
            backLocation.getWorld().execute(() -> {
                // Create safe teleport asynchronously
                TeleportUtils.createSafeTeleportAsync(
                    backLocation.getWorld(),
                    new Vector3d(backLocation.getPosition()),
                    new Rotation3f(backLocation.getRotation()),
                    teleport -> {
                        // Execute teleport on target's world thread
                        finalTargetWorld.execute(() -> {
                            // Execute teleport event
                            EventUtils.executePlayerTeleportEvent(targetStore, targetRef, targetPlayerRef, teleport, BackManager.BackLocationType.BACK);

                            // Teleport target
                            targetStore.addComponent(
                                    targetRef,
                                    Teleport.getComponentType(),
                                    teleport
                            );
                            
                            // Both messages are sent right after the Teleport component is
                            // attached and the teleport event is fired, on the target's world
                            // thread, once the asynchronous callback has run.
                            MessageUtils.sendTranslated(
                                context.sender(),
                                "essentialsplus.back.success.other",
                                Map.of("{player}", targetPlayerRef.getUsername())
                            );
                            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.back.success");
                        });
                    }
                );
            });
        });
    }
}
