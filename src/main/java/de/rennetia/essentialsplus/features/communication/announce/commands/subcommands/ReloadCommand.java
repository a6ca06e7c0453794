/*
 * Rebuilds the announcement system from disk when a player runs the reload command. A fresh
 * manager is loaded and its entries are checked for missing content or names. The running
 * scheduler is then shut down, and the new manager and a new scheduler are stored as the plugin's
 * static state before the new scheduler starts. Validation problems are only reported to the
 * player and never stop the reload; any exception sends an error message instead of the success
 * output.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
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
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Reloads announcements configuration
 */
public class ReloadCommand extends AbstractPlayerCommand {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public ReloadCommand() {
        super("reload", "Reload announcements configuration");
        // Players without this permission node cannot run the subcommand.
        requirePermission("essentialsplus.announce.reload");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The whole reload runs as a callback handed to the interception manager under the key
        // "announce".
        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.reload.start");

            try {
                // 1. Reload announcements.json from disk
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Reloading announcements.json...");
                // Loading comes before the old scheduler is touched, so if reading or parsing
                // throws, the catch block runs and the current manager and scheduler stay
                // installed and running.
                AnnouncementManager newManager = AnnouncementManager.load(EssentialsPlus.getPluginFolder());

                // 2. Validate loaded announcements
                List<String> issues = validateAnnouncements(newManager);

                // 3. Stop current scheduler
                AnnouncementScheduler oldScheduler = EssentialsPlus.getAnnouncementScheduler();
                // A null scheduler means none has been set yet; in that case the new one is simply
                // created and started.
                if (oldScheduler != null) {
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Stopping current announcement scheduler...");
                    // The old scheduler is shut down before the new one starts, so this path never
                    // leaves both running at once.
                    oldScheduler.shutdown();
                }

                // 4. Create new scheduler with new manager
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Creating new announcement scheduler...");
                // The new scheduler is bound to the freshly loaded manager, not to the one still
                // held in the plugin statics.
                AnnouncementScheduler newScheduler = new AnnouncementScheduler(newManager);

                // 5. Update EssentialsPlus statics
                updateAnnouncementSystem(newManager, newScheduler);

                // 6. Start the new scheduler
                newScheduler.start();

                // 7. Send success message
                MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.reload.success");

                // 8. Send validation issues if any
                if (!issues.isEmpty()) {
                    // A header line is sent first, then one yellow line per issue, in the order
                    // the validator found them.
                    playerRef.sendMessage(ColoredTextParser.parseToMessage("<yellow>⚠ Issues found:</yellow>"));
                    for (String issue : issues) {
                        Message issueMsg = ColoredTextParser.parseToMessage("<yellow>  - " + issue + "</yellow>");
                        playerRef.sendMessage(issueMsg);
                    }
                }

                // 9. Send statistics
                int announcementCount = newManager.getAnnouncements().size();
                // For example, 5 loaded entries with 3 enabled produce "Reloaded 5 announcements
                // (3 enabled)".
                int enabledCount = newManager.getEnabledAnnouncements().size();
                Message successMsg = ColoredTextParser.parseToMessage(
                    "<green>Reloaded " + announcementCount + " announcements (" + enabledCount + " enabled)</green>"
                );
                playerRef.sendMessage(successMsg);

            } catch (Exception e) {
                // Only the exception message is logged. If the throw happens after the statics
                // were replaced, the new manager and scheduler stay installed even though the
                // player sees the error message.
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to reload announcements: " + e.getMessage());
                MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.reload.error");
            }

            // This runs after both the success path and the catch block.
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Announcements reloaded by " + playerRef.getUsername());
        });
    }

    /**
     * Validates all announcements and returns a list of issues found
     */
    private List<String> validateAnnouncements(@Nonnull AnnouncementManager manager) {
        // Each announcement can add up to two issues, and an empty list means nothing was found.
        List<String> issues = new ArrayList<>();

        for (Announcement announcement : manager.getAnnouncements()) {
            // Check if announcement has any message
            boolean hasContent = false;
            // A chat message counts only when it is non-null and non-empty, while the title and
            // notify messages count whenever they are non-null.
            if (announcement.getChatMessage() != null && !announcement.getChatMessage().isEmpty()) {
                hasContent = true;
            }
            if (announcement.getTitleMessage() != null) {
                hasContent = true;
            }
            if (announcement.getNotifyMessage() != null) {
                hasContent = true;
            }

            if (!hasContent) {
                // An entry with a null name and no messages adds this issue with 'null' as its
                // name, and then the empty-name issue below as well.
                issues.add("Announcement '" + announcement.getName() + "' has no content");
            }

            // Check name validity
            if (announcement.getName() == null || announcement.getName().isEmpty()) {
                // A null name and an empty name both trigger this issue.
                issues.add("Found announcement with empty name");
            }
        }

        return issues;
    }

    /**
     * Updates all announcement-related singletons in EssentialsPlus
     */
    private void updateAnnouncementSystem(
            AnnouncementManager manager,
            AnnouncementScheduler scheduler
    ) {
        // Update managers
        EssentialsPlus.setAnnouncementManager(manager);
        // Both references are replaced before the caller starts the new scheduler, so other code
        // reading them gets the new pair.
        EssentialsPlus.setAnnouncementScheduler(scheduler);

        // The count here is read from the same manager whose size the player sees in the
        // statistics message.
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Announcement system fully reloaded with " +
                manager.getAnnouncements().size() + " announcements");
    }
}
