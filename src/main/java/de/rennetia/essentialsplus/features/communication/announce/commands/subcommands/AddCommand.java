/*
 * Handles "announce add <name> <message>". It reads the raw input string instead of declared
 * arguments and splits it into a name and a free-text message. It refuses a name that already
 * exists, ignoring case. It then builds an enabled, chat-only announcement, appends it to the
 * manager's list and saves the manager to the plugin folder. The usage, missing-manager and
 * duplicate checks run before the interception wrapper; only the creation and save run inside it.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.announce.Announcement;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Creates a new announcement
 */
public class AddCommand extends CommandBase {

    public AddCommand() {
        super("add", "Create a new announcement");
        requirePermission("essentialsplus.announce.add");
        // No arguments are declared and extra ones are allowed, so the message can contain spaces
        // and the parsing below is done by hand.
        setAllowsExtraArguments(true);
    }

    @Override
    @NonNullDecl
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        // Example: "/announce add welcome Hello there" becomes "add welcome Hello there", and the
        // split gives ["add", "welcome", "Hello there"].
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        // Split into exactly 3 parts: "add", name, and the rest as message
        String[] parts = rawArgs.split("\\s+", 3);

        // Counts words in the full input split on single spaces. "/announce add welcome Hi" gives
        // 4 and continues, while "/announce add welcome" gives 3 and gets the usage message.
        if (context.getInputString().split(" ").length <= 3) {
            MessageUtils.sendTranslated(sender, "essentialsplus.error.command_usage", Map.of("{command}", "/announce add <name> <message>"));
            return;
        }

        String name = parts[1];
        String message = parts[2];

        // A null manager means the announcement system is not available, so the sender is told it
        // is not loaded and nothing is created.
        AnnouncementManager manager = EssentialsPlus.getAnnouncementManager();
        if (manager == null) {
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.error.not_loaded");
            return;
        }

        // Check if name already exists
        for (de.rennetia.essentialsplus.features.communication.announce.Announcement a : manager.getAnnouncements()) {
            if (a.getName().equalsIgnoreCase(name)) {
                MessageUtils.sendTranslated(sender, "essentialsplus.announce.add.error.exists", Map.of("{name}", name));
                return;
            }
        }

        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
            // Create new announcement with chat message
            de.rennetia.essentialsplus.features.communication.announce.Announcement newAnnouncement =
                new de.rennetia.essentialsplus.features.communication.announce.Announcement();
            newAnnouncement.setName(name);
            newAnnouncement.setEnabled(true);
            // A null permission makes the list command show no permission bracket for this entry.
            newAnnouncement.setPermission(null);  // No permission by default

            // The message is stored as a one-element list. The reload validation treats a
            // non-empty chat list as content.
            List<String> chatMessage = new ArrayList<>();
            chatMessage.add(message);
            newAnnouncement.setChatMessage(chatMessage);

            // Add to manager and save
            manager.getAnnouncements().add(newAnnouncement);
            // Appended before saving so the written file includes the new entry.
            manager.save(EssentialsPlus.getPluginFolder());

            MessageUtils.sendTranslated(sender, "essentialsplus.announce.add.success", Map.of("{name}", name));
            MessageUtils.sendTranslated(sender, "essentialsplus.announce.add.info");
        });
    }
}
