/*
 * Handles the 'firstjoin' subcommand that deletes the stored first-join spawn: it asks the spawns
 * manager to remove and save it, then tells the sender whether anything was removed.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import javax.annotation.Nonnull;

public class DelSpawnFirstJoinCommand extends CommandBase {

    public DelSpawnFirstJoinCommand() {
        super("firstjoin", "Delete the first-join spawn.");
        this.requirePermission("essentialsplus.delspawn");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // The removal runs inside a callback handed to the interception manager under the
        // 'delspawn' key, so that manager decides whether and when it executes; the sender gets no
        // reply from this class unless the callback runs.
        CommandInterceptionManager.executeWithInterception(context, "delspawn", () -> {
            boolean removed = EssentialsPlus.getSpawnsManager().removeFirstJoinSpawnAndSave();
            if (!removed) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.error.firstjoin_not_set");
                return;
            }

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.success.firstjoin");
        });
    }
}
