/*
 * Handles the "remove" subcommand (also "delete" and "del") that deletes an announcement by name.
 * The player's name argument is read first, and the rest runs as a callback passed to
 * CommandInterceptionManager under the key "announce". The callback gets the AnnouncementManager
 * and deletes the first entry whose name matches without regard to case. Only after a successful
 * deletion does it save to the plugin folder, and each outcome is reported to the player as a
 * translated message.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;
import de.rennetia.essentialsplus.features.communication.announce.commands.ArgTypeAnnouncementName;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Removes an announcement
 */
public class RemoveCommand extends AbstractPlayerCommand {

    @Nonnull
    private final RequiredArg<String> nameArg;

    public RemoveCommand() {
        super("remove", "Remove an announcement");
        addAliases("delete", "del");
        requirePermission("essentialsplus.announce.remove");

        // The name is parsed with ArgTypeAnnouncementName and matched again in execute, so a name
        // that no longer exists at run time still reaches the not-found message.
        nameArg = withRequiredArg("name", "Name of the announcement to remove", ArgTypeAnnouncementName.INSTANCE);
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The argument is read outside the callback, and the lambda captures the resulting string.
        String name = nameArg.get(context);

        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
        AnnouncementManager manager = EssentialsPlus.getAnnouncementManager();
        // A missing manager ends the callback before any list access.
        if (manager == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.error.not_loaded");
            return;
        }

        // The list comes from getAnnouncements() on every check, so the removal at index i goes
        // through that same list. The break stops at the first match, so with entries "Welcome"
        // and "welcome" only the earlier one is removed, and the loop never continues over indexes
        // that shifted after the remove.
        boolean removed = false;
        for (int i = 0; i < manager.getAnnouncements().size(); i++) {
            if (manager.getAnnouncements().get(i).getName().equalsIgnoreCase(name)) {
                manager.getAnnouncements().remove(i);
                removed = true;
                break;
            }
        }

        // When nothing matched, the method returns before save, so no write happens for an unknown
        // name.
        if (!removed) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.error.not_found", Map.of("{name}", name));
            return;
        }

        // The save runs only on the success path, before the confirmation message, which echoes
        // the name as typed rather than the stored name.
        manager.save(EssentialsPlus.getPluginFolder());
        MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.remove.success", Map.of("{name}", name));
        });
    }
}
