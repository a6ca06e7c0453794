/*
 * Teleports the player who runs the command to a named home that belongs to another player, and
 * requires a permission node. The sender and the target name are checked on the calling thread.
 * The remaining work runs as a task on the sender's world, which finds the sender's PlayerRef,
 * looks up the home and reads the sender's position. The teleport is passed to the interception
 * manager with a warmup action. Its callback computes a safe spot on the home world's thread, then
 * applies the resulting Teleport back on the sender's world, after the teleport event fires.
 */
package de.rennetia.essentialsplus.features.player.home.commands.subcommands;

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
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Teleport to another player's home.
 */
public class HomeOtherCommand extends CommandBase {
    /**
     * Parsed as a plain string; online player names are only offered as suggestions, and the name
     * is resolved later in executeSync.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg(
            "player",
            "The player whose home to teleport to.",
            ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    @Nonnull
    private final RequiredArg<String> homeNameArg = this.withRequiredArg(
            "name",
            "The name of the home.",
            ArgTypes.STRING
    );

    /**
     * The command's name is "player", and requirePermission ties the essentialsplus.home.other
     * node to it.
     */
    public HomeOtherCommand() {
        super("player", "Teleport to another player's home.");
        this.requirePermission("essentialsplus.home.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Senders that are not players are rejected, because the teleport needs the sender's own
        // entity and components.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Ref<EntityStore> senderRef = context.senderAsPlayerRef();
        // A null or invalid ref is rejected before its store is read.
        if (senderRef == null || !senderRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> senderStore = senderRef.getStore();
        World senderWorld = senderStore.getExternalData().getWorld();

        // Get target player
        String targetName = this.targetPlayerArg.get(context);
        // An unresolved name stops the command with the typed name in the message; the home lookup
        // below uses the resolved player's UUID, not the typed name.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        String name = this.homeNameArg.get(context);

        // Everything from here runs as a task on the sender's world, so the component reads and
        // the PlayerRef search happen there; failure messages still go to context.sender().
        senderWorld.execute(() -> {
            PlayerRef foundSenderPlayerRef = null;
            // Linear scan for the PlayerRef whose entity reference equals senderRef, which the
            // interception manager and the success message need; entries with a null reference are
            // skipped.
            for (PlayerRef pRef : senderWorld.getPlayerRefs()) {
                if (pRef.getReference() != null && pRef.getReference().equals(senderRef)) {
                    foundSenderPlayerRef = pRef;
                    break;
                }
            }

            if (foundSenderPlayerRef == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }
            // Copied into a variable that is never reassigned, so the nested lambdas below can
            // capture it.
            PlayerRef senderPlayerRef = foundSenderPlayerRef;

            EssentialsPlus.getConfigManager().getHomes();
            HomesManager homesManager = EssentialsPlus.getHomesManager();
            EssentialsPlus.getTeleportManager();

            // Keyed by the target's UUID and the home name; null means the target has no home with
            // that name.
            Home home = homesManager.getHome(targetPlayerRef.getUuid(), name);
            if (home == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.home.error.not_found.other",
                        Map.of("{home}", name, "{player}", targetPlayerRef.getUsername()));
                return;
            }

            // The home stores its world as a key for Universe; if no world comes back, the command
            // stops with world_not_found.
            World homeWorld = Universe.get().getWorld(home.getWorld());
            if (homeWorld == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.home.error.world_not_found",
                        Map.of("{home}", name));
                return;
            }

            // Both components are read from the sender's store; the transform's current position
            // becomes the warmup's starting point.
            TransformComponent transform = senderStore.getComponent(senderRef, TransformComponent.getComponentType());
            HeadRotation headRotation = senderStore.getComponent(senderRef, HeadRotation.getComponentType());

            if (transform != null && headRotation != null) {
                // Fresh Vector3d and Rotation3f instances are built from the home and the
                // transform for the warmup action.
                TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                        homeWorld,
                        new Vector3d(home.getPosition()),
                        new Vector3d(transform.getPosition()),
                        new Rotation3f(home.getRotation())
                );

                // The final lambda is the action the manager runs once the teleport goes ahead; it
                // hops to the home world's thread to compute a safe teleport asynchronously.
                CommandInterceptionManager.executeWithTeleportInterception(
                        senderPlayerRef, "home", senderWorld, warmupAction,
                        TeleportManager.TeleportType.HOME,
                        () -> homeWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(
                                homeWorld,
                                new Vector3d(home.getPosition()),
                                new Rotation3f(home.getRotation()),
                                (teleport) -> {
                                    // The result is handed back to the sender's world because the
                                    // sender's store is changed there. The teleport event fires
                                    // before the Teleport component is added, and the success
                                    // message follows.
                                    senderWorld.execute(() -> {
                                        EventUtils.executePlayerTeleportEvent(senderStore, senderRef,
                                                senderPlayerRef, teleport,
                                                BackManager.BackLocationType.HOME);
                                        senderStore.addComponent(senderRef, Teleport.getComponentType(), teleport);
                                        MessageUtils.sendTranslated(senderPlayerRef, "essentialsplus.home.success.other",
                                                Map.of("{home}", name, "{player}",
                                                        targetPlayerRef.getUsername()));
                                    });
                                }
                        ))
                );
            } else {
                // Without either a transform or a head rotation, no teleport is attempted and only
                // this message is sent.
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.no_save_teleport_location");
            }
        });
    }
}
