/*
 * Handles /tpahereall, which asks every online player in every world to come to the sender. After
 * a dead-sender check, the work is handed to CommandInterceptionManager.executeWithInterception.
 * That work loops over all worlds and queues a task on each one to store a tpahere request
 * (isTpaHere true) for every player there except the sender, and to notify them.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandTpaHereAll extends AbstractPlayerCommand {

    public CommandTpaHereAll() {
        super("tpahereall", "Request all players to teleport to you");

        addAliases("etpahereall");

        requirePermission("essentialsplus.tpahereall");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef player, @Nonnull World world) {
        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        TPAManager tpaManager = EssentialsPlus.getTpaManager();

        // The request loop is passed as a callback, so it runs only if and when
        // executeWithInterception invokes it.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            for (World w : Universe.get().getWorlds().values()) {
                // Each world's players are read inside that world's own execute task, so the
                // per-player work is scheduled per world rather than run directly on this thread.
                w.execute(() -> {
                    for (PlayerRef target : w.getPlayerRefs()) {
                        // Don't send request to self
                        if (!target.getUuid().equals(player.getUuid())) {
                            // The true flag means the target should come to the sender. It
                            // replaces whatever request each target already had pending.
                            tpaManager.addRequest(player.getUuid(), target.getUuid(), true);
                            MessageUtils.sendTranslated(target, "essentialsplus.tpahere.request.received", (Map.of("{player}", player.getUsername())));
                        }
                    }
                });
            }
            // This is sent right after the world tasks are queued, not after they finish, so the
            // sender can see it before any target is notified, and also when no other player is
            // online.
            MessageUtils.sendTranslated(player, "essentialsplus.tpahereall.success");
        });
    }
}
