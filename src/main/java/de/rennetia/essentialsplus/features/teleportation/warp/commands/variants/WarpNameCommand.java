/*
 * Teleports a player to a named warp, or opens the warp list page when no name is given. Dead
 * players are refused first. The warp is then looked up, the per-warp or wildcard permission is
 * checked, and the target world must be loaded. A warmup action is built from the warp's and the
 * player's current positions, and a teleport callback goes to the command interception manager.
 * The callback computes a safe teleport on the warp world's thread, then switches back to the
 * player's world thread to fire the teleport event, attach the Teleport component and confirm.
 * That last step touches the player's store.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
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
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;
import de.rennetia.essentialsplus.features.teleportation.warp.commands.ArgTypeWarpName;
import de.rennetia.essentialsplus.features.teleportation.warp.commands.ui.WarpListGui;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

@SuppressWarnings("deprecation")
public class WarpNameCommand extends AbstractPlayerCommand {

    /**
     * Required "name" argument parsed with ArgTypeWarpName; execute reads it from the command
     * context.
     */
    @Nonnull
    private final RequiredArg<String> warpName = this.withRequiredArg("name", "The name of the warp.", ArgTypeWarpName.INSTANCE);

    public WarpNameCommand() {
        super("Teleport to a warp");
        // Only the base command is gated here; access to a specific warp is checked separately in
        // execute once the warp is known to exist.
        this.requirePermission("essentialsplus.warp.self");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Checked before anything else, so a dead player gets neither the warp list page nor a
        // teleport.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        Player player = store.getComponent(ref, Player.getComponentType());
        String name = this.warpName.get(context);

        // An absent or empty name does not fail; it falls back to the warp list page instead of a
        // teleport.
        if (name == null || name.isEmpty()) {
            WarpListGui warpListGui = new WarpListGui(playerRef);
            player.getPageManager().openCustomPage(ref, store, warpListGui);
            return;
        }

        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        Warp warp = warpsManager.getWarp(name);

        // A missing warp ends the command with a not-found message that echoes the typed name
        // through the {warp} placeholder.
        if (warp == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.error.not_found",
                Map.of("{warp}", name));
            return;
        }

        // Check permission: specific warp permission or wildcard
        String warpPermission = "essentialsplus.warp." + name.toLowerCase();
        // The node is built from the lowercased typed name, so "Spawn" needs
        // "essentialsplus.warp.spawn". Holding either that node or "essentialsplus.warp.*" is
        // enough.
        if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), warpPermission) &&
            !PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.warp.*")) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.error.no_permission");
            return;
        }

        // The warp stores a world identifier; when the universe returns no world for it, the
        // command stops before any warmup or teleport is started.
        World warpWorld = Universe.get().getWorld(warp.getWorld());
        if (warpWorld == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found",
                Map.of("{warp}", name));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

        // The transform supplies the start position stored in the warmup action; the head rotation
        // is only checked for presence here and is not used afterwards.
        if (transform == null || headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
            return;
        }

        String finalName = name;
        
        // Setup warmup tracking
        TeleportWarmupAction warmupAction = new TeleportWarmupAction(
            warpWorld,
            new org.joml.Vector3d(warp.getPosition()),
            new org.joml.Vector3d(transform.getPosition()),
            new com.hypixel.hytale.math.vector.Rotation3f(warp.getRotation())
        );

        // The interception manager receives the "warp" label, the player's world, the warmup
        // action and the WARP teleport type, and it controls whether and when the runnable below
        // runs. Inside it, the safe teleport is computed in the warp world. The event, component
        // and message are then applied through world.execute on the player's world.
        CommandInterceptionManager.executeWithTeleportInterception(
            playerRef,
            "warp",
            world,
            warmupAction,
            TeleportManager.TeleportType.WARP,
            () -> {
                // Sicheren Teleport im Thread der Ziel-Welt erstellen
                warpWorld.execute(() -> {
                    // Jetzt im Warp-Welt-Thread
                    TeleportUtils.createSafeTeleportAsync(
                        warpWorld,
                        new org.joml.Vector3d(warp.getPosition()),
                        new com.hypixel.hytale.math.vector.Rotation3f(warp.getRotation()),
                        (teleportComponent) -> {
                            // Zurück in die Welt des Spielers!
                            world.execute(() -> {
                                // Back-Location speichern
                                EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleportComponent, BackManager.BackLocationType.WARP);

                                // Füge die Teleport-Komponente hinzu
                                store.addComponent(ref, Teleport.getComponentType(), teleportComponent);
                                
                                // Sent only after the Teleport component has been added, inside
                                // the same task on the player's world thread.
                                MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.success", Map.of("{warp}", finalName));
                            });
                        }
                    );
                });
            }
        );
    }
}
