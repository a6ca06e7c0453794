/*
 * Implements the mail reply subcommand. It requires a mail id plus at least one word of message
 * text, read from the raw input because extra arguments are allowed. It looks the original up in
 * the replier's inbox and then runs the send inside the action given to
 * CommandInterceptionManager. When the ignore feature and mail blocking are on, two ignore checks
 * can stop the send first, one for each direction between the two players. A reply that passes
 * sends a mail quoting the original back to its sender, confirms it to the replier and reports it
 * to social spy.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.communication.mail.Mail;
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailReplyCommand extends AbstractPlayerCommand {

    private final RequiredArg<Integer> mailIdArg = this.withRequiredArg("number", "Mail ID to reply to", ArgTypes.INTEGER);

    public MailReplyCommand() {
        super("reply", "Reply to a mail");
        this.addAliases("r");
        this.requirePermission("essentialsplus.mail.send");
        // Extra arguments let the message run to any number of words beyond the declared number
        // argument.
        this.setAllowsExtraArguments(true);
    }

    /**
     * This drops the first two tokens and joins the rest with single spaces, so [reply, 3, hello,
     * world] gives "hello world". Empty tokens from doubled spaces are kept, so the original
     * spacing survives.
     */
    static String argsToString(String[] args) {
        StringJoiner sj = new StringJoiner(" ");
        for(int i = 2; i < args.length; i++) {
            sj.add(args[i]);
        }
        return sj.toString();
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {

        MailManager mailManager = EssentialsPlus.getMailManager();

        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        // The id is read before the usage check, but it is only used once the input has proved
        // long enough.
        Integer mailId = mailIdArg.get(context);
        // This counts the space-separated tokens of the whole input. Three or fewer means no
        // message word was given, so an input such as "mail reply 3" gets the usage text.
        if (context.getInputString().split(" ").length <= 3) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage", Map.of("{command}", "/mail reply <number> <message>"));
            return;
        }

        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        String[] args = rawArgs.split(" ");

        String message = argsToString(args);

        // Only the inbox is searched, so the player can reply only to mails received, not to mails
        // sent.
        Mail originalMail = mailbox.getMailFromInbox(mailId);
        if (originalMail == null) {

            MessageUtils.sendRaw(playerRef, "<red>Mail not found.</red>");
            return;
        }

        // Execute with interception (sends reply mail)
        CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
            // Check whether the replying player is ignoring the original sender
            if (IgnoreManager.isEnabled() && IgnoreManager.isBlockMailEnabled()) {
                // First check: the replier is ignoring the original sender, and the replier is
                // told why the reply was refused.
                if (IgnoreManager.isIgnored(playerRef.getUuid(), originalMail.getFrom())) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.you_are_ignoring",
                            Map.of("{player}", originalMail.getFromUsername()));
                    return;
                }
            }

            // Check MAIL ignore (target) based on silent_ignore mode
            if (IgnoreManager.isEnabled() && IgnoreManager.isBlockMailEnabled()) {
                // Second check: the original sender is ignoring the replier, and silent mode
                // decides between a fake confirmation and an open refusal.
                if (IgnoreManager.isIgnored(originalMail.getFrom(), playerRef.getUuid())) {
                    boolean isSilent = IgnoreManager.isIgnoreSilent(originalMail.getFrom(), playerRef.getUuid());

                    if (isSilent) {
                        // Silent ignore: Fake success
                        MessageUtils.sendTranslated(playerRef, "mail.reply.success",
                                Map.of("{player}", originalMail.getFromUsername()));
                    } else {
                        // Non-silent ignore: Show error message
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.cannot_mail",
                                Map.of("{player}", originalMail.getFromUsername()));
                    }
                    // Both ignore branches return before sendMail, so no mail is stored and no
                    // social spy broadcast happens.
                    return;
                }
            }

            // The reply goes to the original sender and quotes the original text. An original "Hi"
            // answered with "thanks" becomes "Re: Hi", a newline, then "<username>: thanks".
            mailManager.sendMail(
                    playerRef.getUuid(),
                    playerRef.getUsername(),
                    originalMail.getFrom(),
                    "Re: " + originalMail.getMessage() + "\n" + playerRef.getUsername() + ": "+ message,
                    null
            );

            // This key is the same one used for a silent ignore, so the replier cannot tell a real
            // delivery from a suppressed one.
            MessageUtils.sendTranslated(playerRef, "mail.reply.success",
                    Map.of("{player}", originalMail.getFromUsername()));

            // Broadcast social spy
            EssentialsPlus.getSocialSpyManager().broadcastSocialSpy(playerRef.getUuid(), playerRef.getUsername(),
                    originalMail.getFrom(), originalMail.getFromUsername(), message, "MAIL");
        });
    }
}
