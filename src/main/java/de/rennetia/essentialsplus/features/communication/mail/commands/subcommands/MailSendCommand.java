/*
 * Handles the mail send subcommand: it reads the recipient name and the message text, then runs
 * its checks in a fixed order and stops at the first one that fails, reporting most failures to
 * the sender through a translated message. The order is usage, recipient name resolution, mailing
 * oneself, spam protection and the recipient's inbox limit. Last come the ignore rules in both
 * directions, inside the command interception callback. Only when every check passes is the mail
 * handed to MailManager, confirmed to the sender and copied to the social spy broadcast. The mail
 * settings are read from config on each call, so a config change applies to the next send.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailSendCommand extends AbstractPlayerCommand {

    /**
     * Only the first word after the subcommand is bound here; suggestions come from online
     * players, but the value is a plain string that is resolved to a UUID later.
     */
    private final RequiredArg<String> playerArg =
        this.withRequiredArg("player", "Player to send mail to", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public MailSendCommand() {
        super("send", "Send a mail to a player");
        requirePermission("essentialsplus.mail.send");
        // Extra arguments must be allowed because the message body is every word after the
        // recipient name and is read from the raw input, not from a declared argument.
        setAllowsExtraArguments(true);
    }

    /**
     * Joins the tokens from index 2 onward with single spaces, dropping the two leading tokens;
     * for tokens [a, b, c, d] it returns "c d", and fewer than three tokens give an empty string.
     */
    static String argsToString(String[] args) {
        StringJoiner sj = new StringJoiner(" ");
        for (int i = 2; i < args.length; i++) {
            sj.add(args[i]);
        }
        return sj.toString();
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        MailManager mailManager = EssentialsPlus.getMailManager();
        EssentialsPlus.getUserManager();

        // All six mail settings are fetched fresh on each execution rather than kept between
        // sends.
        boolean spamProtectionEnabled = EssentialsPlus.getConfigManager().getMailConfig().isSpamProtectionEnabled();
        int cooldownSeconds = EssentialsPlus.getConfigManager().getMailConfig().getSpamProtectionCooldown();
        boolean similarityCheckEnabled = EssentialsPlus.getConfigManager().getMailConfig().isSimilarityCheckEnabled();
        double similarityThreshold = EssentialsPlus.getConfigManager().getMailConfig().getSimilarityThreshold();
        boolean inboxLimitEnabled = EssentialsPlus.getConfigManager().getMailConfig().isInboxLimitEnabled();
        int inboxLimit = EssentialsPlus.getConfigManager().getMailConfig().getInboxLimit();

        String targetName = this.playerArg.get(context);

        // Counts the space-separated words of the full input: three words (command, send,
        // recipient) means there is no message and shows usage, while four or more goes on;
        // because the split is on a single space, doubled spaces add empty tokens to this count.
        if (context.getInputString().split(" ").length <= 3) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage", Map.of("{command}", "/mail send <player> <message>"));
            return;
        }

        // The message body is rebuilt from the raw input so the original word order is kept, and
        // argsToString then removes the words ahead of it.
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        String message = argsToString(rawArgs.split(" "));

        // A null UUID means the name matched no known player, so no further check runs.
        UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
        if (targetUuid == null) {
            MessageUtils.sendTranslated(playerRef, "mail.error.player_not_found", Map.of("{player}", targetName));
            return;
        }

        if (targetUuid.equals(playerRef.getUuid())) {
            MessageUtils.sendTranslated(playerRef, "mail.error.cannot_send_self");
            return;
        }

        // Spam checks apply only when they are enabled in config and the sender lacks the
        // ignorelimit permission; holders of that permission skip both the cooldown and the
        // similarity test.
        if (spamProtectionEnabled && !PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.mail.send.ignorelimit")) {
            MailManager.SpamCheckResult spamCheck =
                mailManager.checkSpamProtection(playerRef.getUuid(), message, cooldownSeconds,
                    similarityCheckEnabled, similarityThreshold);

            // A refusal whose reason is neither cooldown nor similar still stops the send but
            // shows the sender nothing.
            if (!spamCheck.isAllowed()) {
                if ("cooldown".equals(spamCheck.getReason())) {
                    MessageUtils.sendTranslated(playerRef, "mail.error.cooldown",
                        Map.of("{seconds}", String.valueOf(spamCheck.getRemainingSeconds())));
                } else if ("similar".equals(spamCheck.getReason())) {
                    MessageUtils.sendTranslated(playerRef, "mail.error.similar_message");
                }
                return;
            }
        }

        // Checked before the interception callback, so a full inbox is reported even when one side
        // ignores the other.
        MailBox recipientBox = mailManager.getMailBox(targetUuid);

        if (inboxLimitEnabled && recipientBox.isInboxFull(inboxLimit)) {
            MessageUtils.sendTranslated(playerRef, "mail.error.inbox_full", Map.of("{player}", targetName));
            return;
        }

        // The ignore checks, the delivery and the spy copy run as a callback handed to the
        // interception manager under the key "mail " plus this subcommand's name.
        CommandInterceptionManager.executeWithInterception(context, "mail " + this.getName(), () -> {
            // Both ignore checks need the ignore feature and its mail blocking to be enabled; this
            // first one stops the sender from mailing someone they themselves ignore.
            if(IgnoreManager.isEnabled() && IgnoreManager.isBlockMailEnabled() && IgnoreManager.isIgnored(playerRef.getUuid(), targetUuid)) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.you_are_ignoring", Map.of("{player}", targetName));
                return;
            }
            if(IgnoreManager.isEnabled() && IgnoreManager.isBlockMailEnabled() && IgnoreManager.isIgnored(targetUuid, playerRef.getUuid())) {
                // With a silent ignore the sender sees the normal success text, yet no mail is
                // stored and no spy copy goes out, so the sender cannot tell they are ignored.
                boolean isSilent = IgnoreManager.isIgnoreSilent(targetUuid, playerRef.getUuid());
                if(isSilent) {
                    MessageUtils.sendTranslated(playerRef, "mail.send.success", Map.of("{player}", targetName));
                } else {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.cannot_mail", Map.of("{player}", targetName));
                }
                return;
            }

            mailManager.sendMail(playerRef.getUuid(), playerRef.getUsername(), targetUuid, message, null);
            MessageUtils.sendTranslated(playerRef, "mail.send.success", Map.of("{player}", targetName));


            // The spy copy is sent only after the mail has been handed to MailManager, and it is
            // tagged MAIL to tell it apart from direct messages.
            EssentialsPlus.getSocialSpyManager().broadcastSocialSpy(playerRef.getUuid(), playerRef.getUsername(), targetUuid, targetName, message, "MAIL");
        });
    }
}
