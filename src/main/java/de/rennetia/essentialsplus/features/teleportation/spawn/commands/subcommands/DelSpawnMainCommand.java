/*
 * Handles the 'main' subcommand that deletes the global main spawn through the spawns manager,
 * saving the change and replying whether a main spawn had been set.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import javax.annotation.Nonnull;

public class DelSpawnMainCommand extends CommandBase {

    public DelSpawnMainCommand() {
        super("main", "Delete the global main spawn.");
        this.requirePermission("essentialsplus.delspawn");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Wrapped under the 'delspawn' interception key, which the other delete subcommands also
        // use; a false result from the manager means no main spawn existed, and the success reply
        // is skipped.
        CommandInterceptionManager.executeWithInterception(context, "delspawn", () -> {
            boolean removed = EssentialsPlus.getSpawnsManager().removeMainSpawnAndSave();
            if (!removed) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.error.main_not_set");
                return;
            }

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.success.main");
        });
    }
}
