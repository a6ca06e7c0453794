/*
 * Implements the mail clear subcommand. It looks up the calling player's mailbox through the
 * shared MailManager and stops early with the empty-list message when the inbox has nothing in it.
 * Otherwise it passes the clearing and the success message to CommandInterceptionManager as one
 * action, keyed by "mail " plus the command name.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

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
import de.rennetia.essentialsplus.features.communication.mail.MailBox;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailClearCommand extends AbstractPlayerCommand {

    public MailClearCommand() {
        super("clear", "Clear all mails from inbox");
        // The same essentialsplus.mail node gates the list, read and delete subcommands.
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

        // The size is read before clearing so that the success message can report how many mails
        // were removed; an inbox of 4 gives {count}=4.
        int count = mailbox.getInboxSize();
        // An empty inbox never reaches the interception call, so nothing is cleared and no clear
        // action is handed on.
        if (count == 0) {
            MessageUtils.sendTranslated(playerRef, "mail.list.empty");
            return;
        }

        // Execute with interception
        CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
            // Clearing and the confirmation are bundled in the one action given to the
            // interception manager.
            mailManager.clearInbox(playerRef.getUuid());
            MessageUtils.sendTranslated(playerRef, "mail.clear.success",
                    Map.of("{count}", String.valueOf(count)));
        });
    }
}
