/*
 * Defines the delspawn command, with three aliases, a permission check and four subcommands for
 * the other spawn kinds. Run without a subcommand, it asks the spawns manager to remove the main
 * spawn and tells the sender whether that worked.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.DelSpawnFirstJoinCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.DelSpawnGroupCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.DelSpawnMainCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.DelSpawnWorldCommand;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Command to delete spawn points.
 * Supports: main, world, firstjoin, group
 */
public class CommandDelSpawn extends AbstractAsyncCommand {

    public CommandDelSpawn() {
        super("delspawn", "Delete configured spawn targets.");
        addAliases("edelspawn", "remspawn", "rmspawn");
        requirePermission("essentialsplus.delspawn");

        // These four subcommands handle the main, world, first-join and group spawn kinds under
        // this same command.
        addSubCommand(new DelSpawnMainCommand());
        addSubCommand(new DelSpawnWorldCommand());
        addSubCommand(new DelSpawnFirstJoinCommand());
        addSubCommand(new DelSpawnGroupCommand());
    }

    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext context) {
        // The removal is handed to the interception manager as a lambda, so whether and when it
        // runs depends on that manager.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            boolean removed = EssentialsPlus.getSpawnsManager().removeMainSpawnAndSave();
            // A false result means there was no main spawn to remove, so only the error message is
            // sent.
            if (!removed) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.error.main_not_set");
                return;
            }

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.delspawn.success.main");
        });

        // The future is already complete on return and does not reflect whether the removal
        // happened.
        return CompletableFuture.completedFuture(null);
    }
}
