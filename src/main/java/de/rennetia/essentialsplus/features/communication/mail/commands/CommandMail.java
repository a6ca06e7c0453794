/*
 * Defines the /mail player command with aliases email and m, gated by a permission, and attaches
 * the send, send-all, read, list, delete, clear and reply subcommands. Run without a subcommand,
 * it goes through the command interception manager and then prints the first page of the player's
 * inbox. That page has a header with the page count and unread count, up to ten entries, and a
 * footer pointing to page 2 when more exist.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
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
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailClearCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailDeleteCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailListCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailReadCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailReplyCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailSendAllCommand;
import de.rennetia.essentialsplus.features.communication.mail.commands.subcommands.MailSendCommand;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandMail extends AbstractPlayerCommand {
    
    public CommandMail() {
        super("mail", "Access your mailbox");
        addAliases("email", "m");
        requirePermission("essentialsplus.mail");
        
        addSubCommand(new MailSendCommand());
        addSubCommand(new MailSendAllCommand());
        addSubCommand(new MailReadCommand());
        addSubCommand(new MailListCommand());
        addSubCommand(new MailDeleteCommand());
        addSubCommand(new MailClearCommand());
        addSubCommand(new MailReplyCommand());
    }
    
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The listing is handed as a callback to the interception manager under this command's
        // name rather than run directly.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Default action: list the first page of the inbox
            MailManager mailManager = EssentialsPlus.getMailManager();
            MailBox mailbox = mailManager.getMailBox(playerRef.getUuid());
            
            // Copies the inbox so the listing works on a snapshot rather than the mailbox's live
            // list.
            List<Mail> mails = new ArrayList<>(mailbox.getInbox());
            // An empty inbox gets a single message and no header or footer.
            if (mails.isEmpty()) {
                MessageUtils.sendTranslated(playerRef, "mail.list.empty");
                return;
            }
            
            // Ten mails fit on a page: 23 mails give ceil(2.3) = 3 pages. endIndex caps the loop
            // at 10, or at the list size when there are fewer.
            int totalPages = (int) Math.ceil((double) mails.size() / 10);
            int endIndex = Math.min(10, mails.size());
            
            // Send header
            String header = MailFormatter.formatMailListHeader(playerRef, "Inbox", 1, totalPages, mailbox.getUnreadCount());
            // The header receives the literal folder name "Inbox" and page 1, since only the first
            // page is shown here.
            MessageUtils.sendRawWithoutTag(playerRef, header);
            
            // Send mails
            for (int i = 0; i < endIndex; i++) {
                Mail mail = mails.get(i);
                // Passing true for showReadStatus still yields a read or unread entry chosen from
                // each mail's own flag.
                String entry = MailFormatter.formatMailListEntry(playerRef, mail, true);
                MessageUtils.sendRawWithoutTag(playerRef, entry);
            }
            
            // Send footer
            String footer = MailFormatter.formatMailListFooter(playerRef, totalPages > 1, 2);
            // The footer naming page 2 exists only when there is more than one page; otherwise the
            // formatter returns null and nothing is sent.
            if (footer != null) {
                MessageUtils.sendRawWithoutTag(playerRef, footer);
            }
        });
    }
}
