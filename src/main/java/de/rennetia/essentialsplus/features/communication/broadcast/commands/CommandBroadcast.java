/*
 * Sends one message to every player on the server. The prefix comes from the broadcast config's
 * format, and the text comes from the arguments after the command name. Both pieces are parsed for
 * colour markup, joined, and sent through Universe.get().sendMessage. The send is wrapped in
 * CommandInterceptionManager under the command's own name. The returned future is already
 * completed, because no work is deferred.
 */
package de.rennetia.essentialsplus.features.communication.broadcast.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Broadcasts messages to the entire server.
 */
public class CommandBroadcast extends AbstractAsyncCommand {

    public CommandBroadcast() {
        super("broadcast", "Broadcast a message to all players");
        addAliases("bc", "alert", "bcast", "ebroadcast");
        requirePermission("essentialsplus.broadcast");
        // Extra arguments must be allowed, or a message with more than one word would be rejected
        // before executeAsync sees it.
        setAllowsExtraArguments(true);
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        final CommandSender cs = context.sender();
        final ConfigManager.BroadcastConfig broadcastConfig = EssentialsPlus.getConfigManager().getBroadcast();

        // Works on the raw input string rather than parsed arguments, so the whole message text
        // after the command name is kept, then trimmed at both ends.
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();

        // Blank or whitespace-only input gets the usage message and ends with a completed future,
        // without broadcasting.
        if (rawArgs.isEmpty()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.broadcast.error.usage");
            return CompletableFuture.completedFuture(null);
        }

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            Message prefix = ColoredTextParser.parseToMessage(broadcastConfig.getFormat());
            // Splitting on single spaces and rejoining with single spaces leaves the text as it
            // was. For example, "a  b" splits to "a", "", "b" and rejoins to "a  b".
            Message messageContent = ColoredTextParser.parseToMessage(argsToString(rawArgs.split(" ")));
            Message message = Message.join(prefix, messageContent);

            Universe.get().sendMessage(message);
        });

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Joins the elements with one space between them. An empty array gives an empty string.
     */
    static String argsToString(final String[] args) {
        final StringJoiner sj = new StringJoiner(" ");
        for (int i = 0; i < args.length; i++) {
            sj.add(args[i]);
        }
        return sj.toString();
    }
}
