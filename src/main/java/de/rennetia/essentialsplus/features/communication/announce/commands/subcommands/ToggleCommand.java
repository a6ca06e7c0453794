/*
 * Flips the announcement system on or off for a player, stores the new state in the plugin folder,
 * and starts or stops the announcement scheduler to match. The manager is looked up on every run.
 * If it is missing, the player gets an error and nothing changes. Otherwise the toggle is handed
 * as a callback to CommandInterceptionManager under the "announce" key.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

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
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class ToggleCommand extends AbstractPlayerCommand {

    public ToggleCommand() {
        super("toggle", "Toggle the announcement system on/off");
        requirePermission("essentialsplus.announce.toggle");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context,
                           @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref,
                           @NonNullDecl PlayerRef playerRef,
                           @NonNullDecl World world) {

        // Fetched on each execution instead of cached, so a manager that is not loaded is caught
        // here rather than failing inside the callback.
        final AnnouncementManager manager = EssentialsPlus.getAnnouncementManager();

        if (manager == null) {
            MessageUtils.sendTranslated(playerRef,"essentialsplus.announce.error.not_loaded");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
            final boolean newState = !manager.isEnabled();
            manager.setEnabled(newState);
            // Saving comes after setEnabled, so the stored state is the new value, not the old
            // one.
            manager.save(EssentialsPlus.getPluginFolder());

            // The scheduler follows the new flag: it is started only when the toggle turned the
            // system on, and stopped otherwise.
            if (newState) {
                EssentialsPlus.getAnnouncementScheduler().start();
                MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.toggle.enabled");
            } else {
                EssentialsPlus.getAnnouncementScheduler().stop();
                MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.toggle.disabled");
            }
        });
    }
}
