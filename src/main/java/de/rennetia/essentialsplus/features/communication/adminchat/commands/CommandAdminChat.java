/*
 * Implements the admin chat command, which broadcasts a formatted line to every player holding the
 * adminchat permission and to the console. executeAsync rejects input that has no text after the
 * command name, rebuilds the message text and styles it as a bracketed "AdminChat" prefix, the
 * sender's name and the message. It then hands the broadcast to CommandInterceptionManager under
 * the command's name. Inside that callback, each world gets a task that walks its players.
 */
package de.rennetia.essentialsplus.features.communication.adminchat.commands;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.awt.Color;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandAdminChat extends AbstractAsyncCommand {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * The sender needs the same permission that decides who receives the broadcast. Extra
     * arguments are allowed so the whole message after the name reaches executeAsync.
     */
    public CommandAdminChat() {
        super("adminchat", "Send a message to all admins");
        this.requirePermission("essentialsplus.adminchat");
        this.addAliases("a", "eadminchat");
        this.setAllowsExtraArguments(true);
    }

    /**
     * Joins the tokens with single spaces; for tokens made by splitting on one space, as in
     * executeAsync, empty tokens from repeated spaces are kept, so "a  b" comes back unchanged.
     */
    static String argsToString(String[] args) {
        StringJoiner sj = new StringJoiner(" ");

        for(int i = 0; i < args.length; ++i) {
            sj.add(args[i]);
        }

        return sj.toString();
    }

    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        // Splitting the full input on spaces gives one element for a bare "adminchat" (a trailing
        // space adds no element), so the usage message is sent and nothing is broadcast.
        if (context.getInputString().split(" ").length <= 1) {
            MessageUtils.sendTranslated(cs, "essentialsplus.adminchat.error.usage");
            return CompletableFuture.completedFuture(null);
        }

        String message = argsToString(rawArgs.split(" "));
        String senderName = cs.getUsername();

        Color aqua = new Color(0, 177, 177);
        Color white = new Color(255, 255, 255);
        Color textColor = new Color(255, 251, 224);

        // Built once before the broadcast, so every recipient and the console get the same Message
        // instance.
        Message formattedMessage = Message.join(
            Message.raw("[").color(aqua).bold(true),
            Message.raw("AdminChat").color(white).bold(true),
            Message.raw("] ").color(aqua).bold(true),
            Message.raw(senderName + ": ").color(white).bold(true),
            Message.raw(message).color(textColor)
        );

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            for (World w : Universe.get().getWorlds().values()) {
                // Each world's player list is read inside a task passed to that world's execute,
                // not directly on the command's thread.
                w.execute(() -> {
                    w.getPlayerRefs().forEach(player -> {
                        player.getReference().getStore();
                        if(player.hasPermission("essentialsplus.adminchat")) {
                            player.sendMessage(formattedMessage);
                        }
                    });
                });
            }

            // The console copy is sent after the world tasks are only handed off, so it may print
            // before players receive theirs.
            ConsoleSender.INSTANCE.sendMessage(formattedMessage);
        });

        // Completes at once without waiting for the world tasks or the interception callback.
        return CompletableFuture.completedFuture(null);
    }
}
