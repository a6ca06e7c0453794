/*
 * Lets a player decline the teleport request addressed to them. The pending request is looked up
 * by the player's UUID. If one exists, its removal and the notices are handed as a callback to the
 * command interception manager under this command's name. Inside that callback the request is
 * removed, the denying player is told, and the requester is told as well if still online.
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
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPARequest;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandTpaDeny extends AbstractPlayerCommand {

    public CommandTpaDeny() {
        super("tpadeny", "Deny a teleport request");
        requirePermission("essentialsplus.tpadeny");
        addAliases("tpdeny", "tpno", "tpano", "etpadeny");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef player, @Nonnull World world) {
        TPAManager tpaManager = EssentialsPlus.getTpaManager();

        TPARequest request = tpaManager.getRequest(player.getUuid());

        // With nothing pending, the command ends here without involving the interception manager.
        if (request == null) {
            MessageUtils.sendTranslated(player, "essentialsplus.tpa.error.no_pending");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            UUID requesterUuid = request.getRequester();
            // The requester is looked up inside the callback, so their online state is checked
            // when it runs.
            PlayerRef requester = Universe.get().getPlayer(requesterUuid);

            // The request is removed only in this callback, so it stays pending until the
            // interception manager runs it.
            tpaManager.removeRequest(player.getUuid());
            MessageUtils.sendTranslated(player, "essentialsplus.tpa.denied");

            // An offline or invalid requester does not stop the denial; only their notice is
            // skipped.
            if (requester != null && requester.isValid()) {
                MessageUtils.sendTranslated(requester, "essentialsplus.tpa.denied.requester",
                        Map.of("{player}", player.getUsername()));
            }
        });
    }
}
