/*
 * Implements the mail read subcommand. It checks the integer id and looks the mail up in the
 * player's inbox, answering with a fixed red message when the id is missing or unknown. Only a
 * found mail reaches the action given to CommandInterceptionManager. That action first marks the
 * mail read through MailManager and then sends the MailFormatter rendering of the mail object
 * fetched before the action.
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
import de.rennetia.essentialsplus.features.communication.mail.Mail;
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailFormatter;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailReadCommand extends AbstractPlayerCommand {

    /**
     * The id is parsed as an integer by the argument system, so non-numeric input is rejected
     * there and not in execute.
     */
    private final RequiredArg<Integer> mailIdArg = this.withRequiredArg("number", "Mail ID to read", ArgTypes.INTEGER);

    public MailReadCommand() {
        super("read", "Read a mail");
        this.requirePermission("essentialsplus.mail");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {

        MailManager mailManager = EssentialsPlus.getMailManager();

        Integer mailId = mailIdArg.get(context);
        // A null id gets a fixed red text rather than a translation key, and the method ends
        // before any mailbox lookup.
        if (mailId == null) {
            MessageUtils.sendRaw(playerRef, "<red>Invalid mail ID.</red>");
            return;
        }

        MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
        // Only the inbox is searched, so the id of a sent mail is reported as not found.
        Mail mail = mailbox.getMailFromInbox(mailId);

        // The check happens before interception, so an unknown id never reaches markAsRead.
        if (mail == null) {
            MessageUtils.sendRaw(playerRef, "<red>Mail not found.</red>");
            return;
        }

        // Execute with interception
        CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
            // Mark as read
            mailManager.markAsRead(playerRef.getUuid(), mailId);

            // Send formatted mail details
            String formattedMail = MailFormatter.formatMailDetails(playerRef, mail);
            // The rendering is sent without the message tag that sendRaw would use.
            MessageUtils.sendRawWithoutTag(playerRef, formattedMail);
        });
    }
}
