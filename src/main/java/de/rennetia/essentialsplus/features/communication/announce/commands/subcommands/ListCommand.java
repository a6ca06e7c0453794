/*
 * Shows a player one page of announcements, ten per page. Each line gives the enabled state, name,
 * message type and, if set, the permission. The page argument defaults to 1 and is checked against
 * the page count of the manager's current list before anything is sent. The header, the entry
 * lines and an optional next-page hint are then sent inside the interception wrapper. As a player
 * command, it sends its output to the PlayerRef component read from the entity store.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.announce.Announcement;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Lists all announcements
 */
public class ListCommand extends AbstractPlayerCommand {

    /**
     * Used both to compute the page count and to bound each page's slice.
     */
    private static final int ANNOUNCEMENTS_PER_PAGE = 10;

    @Nonnull
    private final DefaultArg<Integer> pageArg;

    public ListCommand() {
        super("list", "List all announcements");
        addAliases("ls");
        requirePermission("essentialsplus.announce.list");

        // When no page is given, page 1 is shown.
        pageArg = withDefaultArg("page", "Page number", ArgTypes.INTEGER, 1, "First page");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // All output below goes to this component, read for the executing entity.
        PlayerRef sender = store.getComponent(ref, PlayerRef.getComponentType());
        int page = pageArg.get(context);

        AnnouncementManager manager = EssentialsPlus.getAnnouncementManager();
        if (manager == null) {
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.error.not_loaded");
            return;
        }

        List<de.rennetia.essentialsplus.features.communication.announce.Announcement> announcements = manager.getAnnouncements();

        // Handled before pagination: an empty list would give 0 pages and every page request would
        // be reported invalid.
        if (announcements.isEmpty()) {
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.list.empty");
            return;
        }

        // Calculate pagination
        int totalPages = (int) Math.ceil((double) announcements.size() / ANNOUNCEMENTS_PER_PAGE);
        // Rejects 0, negative pages and pages past the end, and tells the player the maximum.
        if (page < 1 || page > totalPages) {
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.list.invalid_page",
                Map.of("{maxPages}", String.valueOf(totalPages)));
            return;
        }

        // Example: page 3 of 23 entries gives start 20 and end min(30, 23) = 23, so it shows
        // indices 20 to 22.
        int startIndex = (page - 1) * ANNOUNCEMENTS_PER_PAGE;
        int endIndex = Math.min(startIndex + ANNOUNCEMENTS_PER_PAGE, announcements.size());

        // The plugin prefix is sent first as its own raw markup line, followed by the translated
        // page header.
        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
            // Send header
            MessageUtils.sendRawWithoutTag(sender,
                "<bold><gradient:#e89d1f:#e4e95d:#e89d1f>[EssentialsPlus]</gradient></bold> ");

            // Show page header
            MessageUtils.sendTranslatedWithoutTag(sender, "essentialsplus.announce.list.header",
                Map.of("{page}", String.valueOf(page), "{maxPages}", String.valueOf(totalPages)));

            // List announcements for current page
            for (int i = startIndex; i < endIndex; i++) {
                de.rennetia.essentialsplus.features.communication.announce.Announcement announcement = announcements.get(i);
                // Enabled entries show green "Active", disabled ones red "Inactive".
                String statusColor = announcement.isEnabled() ? "<green>" : "<red>";
                String statusText = announcement.isEnabled() ? "Active " : "Inactive ";

                // Determine message type
                String type = "chat";
                // Title takes precedence over notify, and chat is the fallback. An entry with both
                // title and notify set is listed as "title", and one with neither is "chat" even
                // if its chat list is empty.
                if (announcement.getTitleMessage() != null) type = "title";
                else if (announcement.getNotifyMessage() != null) type = "notify";

                // Build announcement info line
                StringBuilder line = new StringBuilder();
                line.append(statusColor).append(statusText);
                line.append("<white>").append(announcement.getName()).append("</white> ");
                line.append("<gray>(").append(type).append(")</gray>");

                // The bracket appears only for a non-null, non-empty permission, so entries
                // created by the add command show none.
                if (announcement.getPermission() != null && !announcement.getPermission().isEmpty()) {
                    line.append(" <yellow>[").append(announcement.getPermission()).append("]</yellow>");
                }

                // Parse and send
                Message message = ColoredTextParser.parseToMessage(line.toString());
                // Each line is built as markup and parsed directly rather than sent through a
                // translation key.
                sender.sendMessage(message);
            }

            // Show footer with next page hint
            if (page < totalPages) {
                // Shown only when more pages follow. On page 2 of 3 it points to page 3.
                MessageUtils.sendTranslated(sender, "essentialsplus.announce.list.footer", Map.of("{nextPage}", String.valueOf(page + 1)));
            }
        });
    }
}
