/*
 * Implements the private message command and its aliases for players and the console. It validates
 * the input and resolves the recipient by name. It then refuses muted senders, showing the reason
 * and remaining time, and for player senders applies the ignore rules in both directions.
 * Delivery, formatting and the reply link are left to MsgUserListener.sendMessage, which runs
 * inside the command interception callback and gets a null sender UUID when the console sends. The
 * returned future is already complete once the checks and the hand-off to the interception manager
 * are done.
 */
package de.rennetia.essentialsplus.features.communication.msg.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.communication.msg.MsgUserListener;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandMsg extends AbstractAsyncCommand {

    /**
     * Only the first word is bound; the message body is taken from the raw input, which is why
     * extra arguments are allowed below.
     */
    private final RequiredArg<String> receiverArg =
        this.withRequiredArg("player", "The name or nickname of the recipient", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public CommandMsg() {
        super("msg", "Send a private message to another player");
        requirePermission("essentialsplus.msg");
        setAllowsExtraArguments(true);

        this.addAliases("w", "m", "t", "pm", "tell", "whisper", "emsg");
    }

    /**
     * Joins the tokens from index 1 onward, skipping the recipient name at the front of the
     * stripped input; for [Steve, hi, there] it returns "hi there".
     */
    static String argsToString(String[] args) {
        StringJoiner sj = new StringJoiner(" ");
        for (int i = 1; i < args.length; i++) {
            sj.add(args[i]);
        }
        return sj.toString();
    }

    @NonNullDecl @Override protected CompletableFuture<Void> executeAsync(CommandContext context) {

        CommandSender cs = context.sender();
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();

        // Counts the words of the full input including the command word: "msg Steve" gives 2 and
        // shows usage, while "msg Steve hi" gives 3 and goes on.
        if (context.getInputString().split(" ").length <= 2) {
            MessageUtils.sendTranslated(cs, "essentialsplus.error.command_usage", Map.of("{command}", "/msg <name> <message>"));
            return CompletableFuture.completedFuture(null);
        }

        String targetName = this.receiverArg.get(context);
        // A null result means no player was found for the name, which ends the command before the
        // mute or ignore checks.
        PlayerRef pReceiver = PlayerNameResolver.getPlayerByName(targetName);
        if (pReceiver == null) {
            MessageUtils.sendTranslated(cs, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        // Muted senders are stopped here, before any ignore rule or delivery, and their input is
        // logged.
        if (EssentialsPlus.getUserManager().isMuted(cs.getUuid())) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Muted player " + cs.getUuid() + " attempted to chat, cancelling message: " + context.getInputString());
            String reason = EssentialsPlus.getUserManager().getMuteReason(cs.getUuid());
            long remainingTime = EssentialsPlus.getUserManager().getRemainingMuteTime(cs.getUuid());

            // A remaining time of -1 marks a permanent mute and selects the message without a
            // time; any other value is formatted for the sender's display.
            if(remainingTime == -1) {
                MessageUtils.sendTranslated(cs, "essentialsplus.mute.chat.permanent",
                    Map.of("{reason}", reason));
            } else {
                String timeLeft = TimeUtil.formatTimeReadable(cs, remainingTime);
                MessageUtils.sendTranslated(cs, "essentialsplus.mute.chat.temporary",
                    Map.of("{time}", timeLeft, "{reason}", reason));
            }
            return CompletableFuture.completedFuture(null);
        }

        // Ignore rules apply only to player senders and only when the ignore feature and its
        // private-message blocking are on; this first check stops messages to someone the sender
        // ignores.
        if (context.isPlayer() && IgnoreManager.isEnabled() && IgnoreManager.isBlockPrivateMessagesEnabled() && IgnoreManager.isIgnored(cs.getUuid(), pReceiver.getUuid())) {
            MessageUtils.sendTranslated(cs, "essentialsplus.ignore.error.you_are_ignoring", Map.of("{player}", pReceiver.getUsername()));
            return CompletableFuture.completedFuture(null);
        }

        if (context.isPlayer() && IgnoreManager.isEnabled() && IgnoreManager.isBlockPrivateMessagesEnabled()) {
            LOGGER.at(Level.SEVERE)
                .log("[EssentialsPlus] Checking ignore status: Sender " + cs.getUuid() + " -> Receiver " + pReceiver.getUuid());
            // This second check covers the receiver ignoring the sender.
            if (IgnoreManager.isIgnored(pReceiver.getUuid(), cs.getUuid())) {
                LOGGER.at(Level.INFO)
                    .log("[EssentialsPlus]  Message blocked due to ignore: Sender " + cs.getUuid() + " -> Receiver " + pReceiver.getUuid());
                boolean isSilent = IgnoreManager.isIgnoreSilent(pReceiver.getUuid(), cs.getUuid());
                // With a silent ignore the sender is shown their own side of the conversation,
                // built from the sender format as if it had been delivered, while the receiver
                // gets nothing, no reply link is made and no spy copy is sent.
                if (isSilent) {
                    String senderMsg = EssentialsPlus.getConfigManager().getMsg().getSenderFormat();
                    senderMsg = senderMsg.replace("{receiver}", pReceiver.getUsername());
                    senderMsg = senderMsg.replace("{message}", argsToString(rawArgs.split(" ")));
                    Message messageSender = ColoredTextParser.parseToMessage(senderMsg);
                    cs.sendMessage(messageSender);
                } else {
                    MessageUtils.sendTranslated(cs, "essentialsplus.ignore.error.cannot_message", Map.of("{player}", pReceiver.getUsername()));
                }
                return CompletableFuture.completedFuture(null);
            }
        }

        // The AFK warning and the delivery run as a callback handed to the interception manager
        // under this command's name.
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {

            // The AFK notice is only a warning; the message is still sent afterwards.
            if (AFKManager.getInstance().isAFK(pReceiver)) {
                MessageUtils.sendTranslated(cs, "essentialsplus.afk.warning.player_afk", Map.of("{player}", pReceiver.getUsername()));
            }

            // A null sender UUID tells MsgUserListener the message comes from the console, which
            // also makes the console the receiver's reply partner.
            if(context.isPlayer()) {
                //Send as player to player
                MsgUserListener.sendMessage(cs.getUuid(), pReceiver.getUuid(), argsToString(rawArgs.split(" ")));
            } else {
                //Send as console to player
                MsgUserListener.sendMessage(null, pReceiver.getUuid(), argsToString(rawArgs.split(" ")));
            }
        });


        return CompletableFuture.completedFuture(null);
    }
}
