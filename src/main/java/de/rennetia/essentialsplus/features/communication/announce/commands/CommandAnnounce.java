/*
 * Registers the root announce command with three aliases and a permission, and attaches six
 * subcommands that do the actual work. Running the root command on its own only replies with a
 * translated usage message. That reply is sent through the interception manager's wrapper, keyed
 * by the command name, as the subcommands also do. The returned future is already complete, so
 * nothing is chained after the method returns.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.AddCommand;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.ListCommand;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.ReloadCommand;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.RemoveCommand;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.SendCommand;
import de.rennetia.essentialsplus.features.communication.announce.commands.subcommands.ToggleCommand;

import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command for managing announcements
 */
public class CommandAnnounce extends AbstractAsyncCommand {

    public CommandAnnounce() {
        super("announce", "Manage server announcements");
        addAliases("announcements", "announcement", "announcer");
        // Subcommands such as add, list and reload also call requirePermission with their own,
        // more specific permission.
        requirePermission("essentialsplus.announce");

        addSubCommand(new SendCommand());
        addSubCommand(new AddCommand());
        addSubCommand(new RemoveCommand());
        addSubCommand(new ListCommand());
        addSubCommand(new ReloadCommand());
        addSubCommand(new ToggleCommand());
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        // getName() supplies the name given to super, "announce", which matches the key the
        // subcommands pass to the wrapper explicitly.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            CommandSender sender = context.sender();
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.usage");
        });
        // The future is completed at once with null; this method does not wait on the interception
        // callback.
        return CompletableFuture.completedFuture(null);
    }
}
