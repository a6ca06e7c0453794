/*
 * Implements the reply command, which sends a message to whoever the sender last exchanged a
 * private message with, as recorded by MsgUserListener. It checks usage, that a reply partner
 * exists and that the sender is not muted, then hands the rest to the command interception
 * callback. There the partner is looked up again: a console partner gets the message directly,
 * while a player partner must be online and pass the ignore rules in both directions. As with the
 * msg command, the console is passed as a null UUID, and the returned future is already complete.
 */
package de.rennetia.essentialsplus.features.communication.msg.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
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

public class CommandR extends AbstractAsyncCommand {

    public CommandR() {
        super("r", "Send a private message to another player");
        requirePermission("essentialsplus.msg");
        // Extra arguments are allowed because the command declares none and the whole remaining
        // input is the message.
        setAllowsExtraArguments(true);

        this.addAliases("reply");
    }

    /**
     * Joins every token from index 0, since no recipient name comes before the message; for [on,
     * my, way] it returns "on my way".
     */
    static String argsToString(String[] args) {
        StringJoiner sj = new StringJoiner(" ");
        for (int i = 0; i < args.length; i++) {
            sj.add(args[i]);
        }
        return sj.toString();
    }

    @NonNullDecl @Override protected CompletableFuture<Void> executeAsync(CommandContext context) {

        CommandSender cs = context.sender();
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();

        // The command word alone, such as "r", gives a count of 1 and shows usage; any word after
        // it passes.
        if (context.getInputString().split(" ").length <= 1) {
            MessageUtils.sendTranslated(cs, "essentialsplus.error.command_usage", Map.of("{command}", "/r <message>"));
            return CompletableFuture.completedFuture(null);
        }

        // The console looks up its partner under a null UUID, matching the console entry that
        // MsgUserListener stores; without a link there is nobody to reply to.
        if (!MsgUserListener.hasLink(context.isPlayer() ? cs.getUuid() : null)) {
            MessageUtils.sendTranslated(cs, "essentialsplus.msg.error.no_reply_target");
            return CompletableFuture.completedFuture(null);
        }

        // Checked after the link test, so a muted sender with no partner sees the no-target
        // message instead of the mute message.
        if (EssentialsPlus.getUserManager().isMuted(cs.getUuid())) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Muted player " + cs.getUuid() + " attempted to chat, cancelling message: " + context.getInputString());
            String reason = EssentialsPlus.getUserManager().getMuteReason(cs.getUuid());
            long remainingTime = EssentialsPlus.getUserManager().getRemainingMuteTime(cs.getUuid());

            // A remaining time of -1 marks a permanent mute; any other value is formatted into
            // readable time for the sender.
            if (remainingTime == -1) {
                MessageUtils.sendTranslated(cs, "essentialsplus.mute.chat.permanent",
                    Map.of("{reason}", reason));
            } else {
                String timeLeft = TimeUtil.formatTimeReadable(cs, remainingTime);
                MessageUtils.sendTranslated(cs, "essentialsplus.mute.chat.temporary",
                    Map.of("{time}", timeLeft, "{reason}", reason));
            }
            return CompletableFuture.completedFuture(null);
        }

        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {

            // Read again inside the callback rather than reused from the earlier check, so it
            // reflects the map as it is when the callback runs.
            MsgUserListener.MsgUser msgUser = MsgUserListener.getLink(context.isPlayer() ? cs.getUuid() : null);

            // A console partner skips the offline, ignore and AFK checks below.
            if (msgUser.getType() == MsgUserListener.MsgUser.Type.CONSOLE) {
                MsgUserListener.sendMessage(cs.getUuid(), null, argsToString(rawArgs.split(" ")));
                return;
            }

            // A player partner's UUID is resolved to an online player; the link itself stays in
            // place even while that player is offline.
            PlayerRef pReceiver = Universe.get().getPlayer(msgUser.getUuid());

            if (pReceiver == null) {
                MessageUtils.sendTranslated(cs, "essentialsplus.msg.error.player_offline");
                return;
            }

            // Unlike CommandMsg, these ignore checks are not limited to player senders; both still
            // need the ignore feature and its private-message blocking turned on.
            if (IgnoreManager.isEnabled()
                && IgnoreManager.isBlockPrivateMessagesEnabled()
                && IgnoreManager.isIgnored(cs.getUuid(), pReceiver.getUuid())) {
                MessageUtils.sendTranslated(cs, "essentialsplus.ignore.error.you_are_ignoring", Map.of("{player}", pReceiver.getUsername()));
                return;
            }

            if (IgnoreManager.isEnabled()
                && IgnoreManager.isBlockPrivateMessagesEnabled()
                && IgnoreManager.isIgnored(pReceiver.getUuid(), cs.getUuid())) {
                boolean isSilent = IgnoreManager.isIgnoreSilent(pReceiver.getUuid(), cs.getUuid());
                // A silent ignore shows the sender their own formatted line as if it had been
                // delivered, without reaching the receiver or changing links.
                if (isSilent) {
                    String senderMsg = EssentialsPlus.getConfigManager().getMsg().getSenderFormat();
                    senderMsg = senderMsg.replace("{receiver}", pReceiver.getUsername());
                    senderMsg = senderMsg.replace("{message}", argsToString(rawArgs.split(" ")));
                    Message messageSender = ColoredTextParser.parseToMessage(senderMsg);
                    cs.sendMessage(messageSender);
                } else {
                    MessageUtils.sendTranslated(cs, "essentialsplus.ignore.error.cannot_message", Map.of("{player}", pReceiver.getUsername()));
                }
                return;
            }

            // Only a warning; the reply is still sent.
            if (AFKManager.getInstance().isAFK(pReceiver)) {
                MessageUtils.sendTranslated(cs, "essentialsplus.afk.warning.player_afk", Map.of("{player}", pReceiver.getUsername()));
            }

            // Console senders again pass null, so the link that sendMessage writes matches the one
            // looked up above.
            MsgUserListener.sendMessage(context.isPlayer() ? cs.getUuid() : null, pReceiver.getUuid(), argsToString(rawArgs.split(" ")));
        });


        return CompletableFuture.completedFuture(null);
    }
}
