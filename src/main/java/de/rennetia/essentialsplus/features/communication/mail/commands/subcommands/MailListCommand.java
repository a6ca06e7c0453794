/*
 * Implements the mail list subcommand, which shows one page of the player's mails. The filter
 * argument picks the source list and its folder title. Unread uses the mailbox's unread list, read
 * is a copy of the inbox narrowed to read mails, sent copies the sent list, and anything else
 * copies the inbox. An empty result ends with the empty message. Otherwise the requested page is
 * clamped into range, a slice of at most ten entries is computed, and the header, entries and
 * optional footer are sent inside the action given to CommandInterceptionManager.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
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
import de.rennetia.essentialsplus.features.communication.mail.commands.ArgTypeMailFilter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailListCommand extends AbstractPlayerCommand {

    /**
     * This is the page size; 23 mails make ceil(23/10)=3 pages.
     */
    private static final int MAILS_PER_PAGE = 10;
    private final OptionalArg<Integer> pageArg = this.withOptionalArg("page", "Page number", ArgTypes.INTEGER);
    /**
     * The filter's accepted values come from ArgTypeMailFilter.
     */
    private final OptionalArg<String> filterArg = this.withOptionalArg("filter", "Filter (unread/read/sent)", ArgTypeMailFilter.INSTANCE);

    public MailListCommand() {
        super("list", "List your mails");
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

        // Get parameters
        Integer page = pageArg.get(context);
        // When the page argument is omitted, listing starts at page 1.
        if (page == null) page = 1;

        String filter = filterArg.get(context);
        // A missing filter becomes "inbox", which the switch handles in its default branch.
        if (filter == null) filter = "inbox";

        // Get mails based on filter
        List<Mail> mails = new ArrayList<>();
        String folderName = "Inbox";

        // Any text not matched below, including "inbox", lists the whole inbox under the title
        // Inbox.
        switch (filter.toLowerCase()) {
            case "unread" -> {
                // The unread list is used as returned. The other branches build their own
                // ArrayList, so the removeIf below acts on that copy and not on the list getInbox
                // returned.
                mails = mailbox.getUnreadMails();
                folderName = "Unread Mails";
            }
            case "read" -> {
                mails = new ArrayList<>(mailbox.getInbox());
                // Only mails already marked read are kept.
                mails.removeIf(mail -> !mail.isRead());
                folderName = "Read Mails";
            }
            case "sent" -> {
                mails = new ArrayList<>(mailbox.getSent());
                folderName = "Sent Mails";
            }
            default -> {
                mails = new ArrayList<>(mailbox.getInbox());
            }
        }

        // Returning here also keeps totalPages at least 1 below. With zero mails it would be 0,
        // page would be clamped to 0, and startIndex would become -10.
        if (mails.isEmpty()) {
            MessageUtils.sendTranslated(playerRef, "mail.list.empty");
            return;
        }

        // Calculate pagination
        int totalPages = (int) Math.ceil(mails.size() / (double) MAILS_PER_PAGE);
        // Out-of-range pages are clamped rather than rejected; with 23 mails, page 0 shows page 1
        // and page 5 shows page 3.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // Page 3 of 23 mails gives startIndex 20 and endIndex min(30, 23) = 23, so the last page
        // shows 3 entries.
        int startIndex = (page - 1) * MAILS_PER_PAGE;
        int endIndex = Math.min(startIndex + MAILS_PER_PAGE, mails.size());

        // Build and send message with interception
        String finalFolderName = folderName;
        // page, mails and folderName are reassigned above, so effectively final copies are needed
        // for the lambda to capture them.
        Integer finalPage = page;
        List<Mail> finalMails = mails;
        CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
            // Send header
            String header = MailFormatter.formatMailListHeader(playerRef, finalFolderName, finalPage,
                    totalPages, mailbox.getUnreadCount());
            // The unread count in the header comes from the whole mailbox whatever filter is
            // active.
            MessageUtils.sendRawWithoutTag(playerRef, header);

            // Send mail entries
            for (int i = startIndex; i < endIndex; i++) {
                Mail mail = finalMails.get(i);
                String entry = MailFormatter.formatMailListEntry(playerRef, mail, true);
                MessageUtils.sendRawWithoutTag(playerRef, entry);
            }

            // Send pagination footer
            boolean hasNextPage = finalPage < totalPages;
            // finalPage + 1 is passed even on the last page, together with hasNextPage. A null
            // footer is simply not sent.
            String footer = MailFormatter.formatMailListFooter(playerRef, hasNextPage, finalPage + 1);
            if (footer != null) {
                MessageUtils.sendRawWithoutTag(playerRef, footer);
            }
        });
    }
}
