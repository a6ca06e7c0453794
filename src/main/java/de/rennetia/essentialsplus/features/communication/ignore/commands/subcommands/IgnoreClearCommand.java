/*
 * Handles the clear subcommand, which removes every entry from the sender's ignore list. It first
 * requires a player sender and an enabled feature, then finds the sender's PlayerRef by username.
 * IgnoreManager.clearAllIgnores returns how many entries were removed, and that count decides
 * which message is sent.
 */
package de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class IgnoreClearCommand extends CommandBase {

    public IgnoreClearCommand() {
        super("clear", "Clear your entire ignore list");
        // This uses the broader essentialsplus.ignore permission, not the .self permission that
        // the base command requires.
        this.requirePermission("essentialsplus.ignore");
    }

    @NonNullDecl
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Players only
        if (!context.isPlayer()) {
            // The ignore list belongs to a player UUID, so console and other non-player senders
            // are stopped here.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_only");
            return;
        }

        // Check if feature is enabled
        if (!IgnoreManager.isEnabled()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.feature_disabled");
            return;
        }

        // The sender's PlayerRef is found by looking up the username again, rather than being
        // taken from the context. Its UUID is used as the owner of the list.
        PlayerRef playerRef = PlayerNameResolver.getPlayerByName(context.sender().getUsername());

        // Clear all ignores
        int count = IgnoreManager.clearAllIgnores(playerRef.getUuid());

        // A count of zero reuses the empty-list message instead of reporting that 0 entries were
        // cleared.
        if (count == 0) {
            // List was already empty
            MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.list.empty");
        } else {
            // Send success message
            MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.cleared",
                    Map.of("{count}", String.valueOf(count)));
        }
    }
}
