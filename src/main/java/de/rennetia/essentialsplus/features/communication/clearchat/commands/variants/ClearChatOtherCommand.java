/*
 * Registers a permission-gated command that takes a player name, finds the matching player and
 * sends them a block of blank lines so earlier chat scrolls out of view. A name that matches no
 * one, or a player whose entity reference is missing or invalid, gets the sender a translated
 * error and ends the command. Otherwise the clear and both confirmations run through
 * CommandInterceptionManager under the key "clearchat".
 */
package de.rennetia.essentialsplus.features.communication.clearchat.commands.variants;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Clears the chat screen for another player.
 * <p>
 * Permission: essentialsplus.clearchat.other
 */
public class ClearChatOtherCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public ClearChatOtherCommand() {
        super("Clear another player's chat.");
        // The parsed value stays a raw String, and ArgTypeOnlinePlayer only supplies suggestions,
        // so any text is accepted here and checked in executeSync.
        this.targetPlayerArg = this.withRequiredArg("player", "Clear another player's chat.", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        this.requirePermission("essentialsplus.clearchat.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);

        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // A null result means no player matched the typed name, which is echoed back in the error.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(),
                    "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        // The null check must come first, since calling isValid on a null reference would throw.
        if (targetPlayerRef.getReference() == null || !targetPlayerRef.getReference().isValid()) {
            MessageUtils.sendTranslated(context.sender(),
                    "essentialsplus.error.player_data_not_found");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "clearchat", () -> {
            // One raw message made only of newlines pushes earlier lines off the visible chat
            // area.
            targetPlayerRef.sendMessage(Message.raw("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"));
            MessageUtils.sendTranslated(context.sender(),
                    "essentialsplus.clearchat.success.other",
                    Map.of("{player}", targetPlayerRef.getUsername()));
            MessageUtils.sendTranslated(targetPlayerRef,
                    "essentialsplus.clearchat.success");
        });
    }
}
