/*
 * Defines the clearchat command, also reachable as cc and eclearchat and gated by a permission,
 * with an extra usage variant registered. Running it pushes a block of blank lines to every valid
 * online player to scroll old chat out of view, then sends each a translated notice naming who
 * cleared it.
 */
package de.rennetia.essentialsplus.features.communication.clearchat.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.clearchat.commands.variants.ClearChatOtherCommand;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Clears the chat screen for every online player.
 * <p>
 * Permission: essentialsplus.clearchat
 */
public class CommandClearChat extends CommandBase {

    public CommandClearChat() {
        super("clearchat", "Clear the chat for all players.");
        this.addAliases("cc", "eclearchat");
        this.requirePermission("essentialsplus.clearchat");

        this.addUsageVariant(new ClearChatOtherCommand());
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender sender = context.sender();
        // Console senders have no player name, so Console fills the {player} placeholder instead.
        String senderName = context.isPlayer() ? sender.getUsername() : "Console";

        // The clearing is handed as a callback to the interception manager under the clearchat key
        // rather than run directly.
        CommandInterceptionManager.executeWithInterception(context, "clearchat", () -> {
            for (PlayerRef playerRef : Universe.get().getPlayers()) {
                // Skips null or no-longer-valid entries in the player list.
                if (playerRef == null || !playerRef.isValid()) {
                    continue;
                }
                playerRef.sendMessage(Message.raw("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"));
                MessageUtils.sendTranslated(playerRef,
                        "essentialsplus.clearchat.success.all",
                        Map.of("{player}", senderName));
            }

            // A player sender already got the notice in the loop; the console is not in the player
            // list, so it is confirmed separately.
            if (!context.isPlayer()) {
                MessageUtils.sendTranslated(sender,
                        "essentialsplus.clearchat.success.all",
                        Map.of("{player}", senderName));
            }
        });
    }
}
