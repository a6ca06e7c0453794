/*
 * Handles the player command that teleports the sender to one of their named homes, or opens the
 * home list page when no name is typed. After checking that the player is alive, it looks the home
 * up by the player's UUID and the name, then resolves the home's world. It hands a warmup action
 * and a deferred teleport to the command interception manager. The deferred step searches for a
 * safe spot on the home world's executor, then applies the teleport on the sender's current world
 * executor.
 */
package de.rennetia.essentialsplus.features.player.home.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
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
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.player.home.commands.ArgTypePlayerHomeName;
import de.rennetia.essentialsplus.features.player.home.ui.HomeListGui;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class HomeNameCommand extends AbstractPlayerCommand {
    @Nonnull
    private final RequiredArg<String> homeName = this.withRequiredArg(
        "name",
        "The name of the home.",
        ArgTypePlayerHomeName.INSTANCE
    );

    public HomeNameCommand() {
        super("Teleport to a home");
        // Execution is restricted to senders holding this permission node.
        this.requirePermission("essentialsplus.home.self");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Dead players are refused before anything else, so no page opens and no teleport is
        // queued.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        EssentialsPlus.getConfigManager().getHomes();
        HomesManager homesManager = EssentialsPlus.getHomesManager();
        EssentialsPlus.getTeleportManager();

        Player player = store.getComponent(ref, Player.getComponentType());

        String name = this.homeName.get(context);
        // The input without the command name and surrounding spaces; a bare "/home" gives an empty
        // string, which is handled the same as a missing name below.
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();

        // Check if no argument provided -> open home list
        if (rawArgs.isEmpty() || name == null) {
            HomeListGui homeListGui = new HomeListGui(playerRef);
            player.getPageManager().openCustomPage(ref, store, homeListGui);
            return;
        }

        // Get home
        Home home = homesManager.getHome(playerRef.getUuid(), name);
        // Homes are looked up per owner UUID, so a name only matches the sender's own homes; an
        // unknown name ends with a not-found message that includes it.
        if (home == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.home.error.not_found", Map.of("{home}", name));
            return;
        }

        // Get target world
        World homeWorld = Universe.get().getWorld(home.getWorld());
        // The home stores a world identifier; if the universe returns no world for it, the command
        // stops with an error instead of teleporting.
        if (homeWorld == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.home.error.world_not_found", Map.of("{home}", name));
            return;
        }

        // Get current position for warmup interception
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

        // Both components are needed to build the warmup action; if either is missing, the player
        // gets the no-safe-location error and nothing is queued.
        if (transform != null && headRotation != null) {
            // Copy of the name that the success-message lambda captures.
            String finalName = name;
            // The warmup action gets the target world, the home position and rotation, and the
            // player's position at the moment the command ran, each in a newly built object.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                homeWorld,
                new Vector3d(home.getPosition()),
                new Vector3d(transform.getPosition()),
                new Rotation3f(home.getRotation())
            );

            // The interception manager decides when the supplied runnable runs; that runnable
            // queues the safe-spot search on the home world's executor rather than running it
            // inline.
            CommandInterceptionManager.executeWithTeleportInterception(
                playerRef, "home", world, warmupAction,
                TeleportManager.TeleportType.HOME,
                () -> homeWorld.execute(() -> TeleportUtils.createSafeTeleportAsync(
                    homeWorld,
                    new Vector3d(home.getPosition()),
                    new Rotation3f(home.getRotation()),
                    (teleport) -> {
                        // The callback switches back to the sender's current world, because store
                        // and ref belong to that world; the teleport event fires first, then the
                        // Teleport component is attached and the success message is sent.
                        world.execute(() -> {
                            EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport,
                                BackManager.BackLocationType.HOME);
                            store.addComponent(ref, Teleport.getComponentType(), teleport);
                            MessageUtils.sendTranslated(playerRef, "essentialsplus.home.success", Map.of("{home}", finalName));
                        });
                    }
                ))
            );
        } else {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_save_teleport_location");
        }
    }
}
