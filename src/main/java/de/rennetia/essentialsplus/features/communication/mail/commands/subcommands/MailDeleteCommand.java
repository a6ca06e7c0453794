/*
 * Implements the mail delete subcommand, which takes one target that is either the word all or a
 * numeric mail id. The target is checked for null before anything else. The chosen branch then
 * runs inside the action given to CommandInterceptionManager. The all branch empties the inbox
 * through MailManager.clearInbox, and a number goes to MailManager.deleteMail, whose boolean
 * result picks the success or not-found message.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailDeleteCommand extends AbstractPlayerCommand {

    /**
     * The target is a free string, not an integer, because it has to accept either a numeric id or
     * the word all.
     */
    private final RequiredArg<String> targetArg = this.withRequiredArg("target", "Mail ID or 'all'", ArgTypes.STRING);

    public MailDeleteCommand() {
        super("delete", "Delete a mail or all mails");
        this.requirePermission("essentialsplus.mail");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {

        MailManager mailManager = EssentialsPlus.getMailManager();
        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());

        String target = targetArg.get(context);
        // A null target gets a fixed red text rather than a translation key, and the method ends
        // before any interception.
        if (target == null) {
            MessageUtils.sendRaw(playerRef, "<red>Invalid target.</red>");
            return;
        }

        // Execute with interception
        CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
            // Matching ignores case, so ALL or All also empties the inbox. Unlike the clear
            // subcommand there is no empty check, so an empty inbox reports a count of 0.
            if ("all".equalsIgnoreCase(target)) {
                // The count is read inside the action, just before clearing, so it reflects the
                // inbox at the moment the action runs.
                int count = mailbox.getInboxSize();
                mailManager.clearInbox(playerRef.getUuid());
                MessageUtils.sendTranslated(playerRef, "mail.delete.all_success",
                        Map.of("{count}", String.valueOf(count)));
            } else {
                try {
                    // Any other text must parse as an int. "3" selects mail 3, while "abc" or
                    // "3.5" throw and end in the invalid-id message. A negative value such as "-1"
                    // parses and is passed on to deleteMail unchanged.
                    int mailId = Integer.parseInt(target);

                    boolean deleted = mailManager.deleteMail(playerRef.getUuid(), mailId);

                    // A false result from deleteMail is shown to the player as not found.
                    if (deleted) {
                        MessageUtils.sendTranslated(playerRef, "mail.delete.success",
                                Map.of("{id}", String.valueOf(mailId)));
                    } else {
                        MessageUtils.sendTranslated(playerRef, "mail.error.not_found");
                    }
                } catch (NumberFormatException e) {
                    MessageUtils.sendTranslated(playerRef, "mail.error.invalid_id");
                }
            }
        });
    }
}
