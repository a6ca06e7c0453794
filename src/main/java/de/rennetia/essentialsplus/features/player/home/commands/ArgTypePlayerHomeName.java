/*
 * Supplies the home-name command argument: parsing passes the typed text through unchanged, and
 * tab completion offers the sender's own home names from HomesManager.
 */
package de.rennetia.essentialsplus.features.player.home.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.features.player.home.HomesManager;

import javax.annotation.Nonnull;

public final class ArgTypePlayerHomeName extends SingleArgumentType<String> {
    public static final ArgTypePlayerHomeName INSTANCE = new ArgTypePlayerHomeName();
    private ArgTypePlayerHomeName() {
        super("home_name", "The name of a home", "myhome", "base");
    }

    @Override
    public @Nonnull String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Nothing is validated or normalised here, so checking whether a home by that name exists
        // is left to the command that reads the argument.
        return input;
    }

    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered, int numParametersTyped, @Nonnull SuggestionResult result) {
        // Console and other non-player senders get no suggestions, because homes are looked up by
        // player UUID.
        if (!(sender instanceof PlayerRef playerRef))
            return;

        String lowerPrefix = textAlreadyEntered.toLowerCase();

        HomesManager homesManager = EssentialsPlus.getHomesManager();

        homesManager.getHomesByPlayer(playerRef.getUuid()).forEach(home -> {
            // Case-insensitive prefix match: "Ba" lowers to "ba" and matches a home named "Base",
            // which is suggested with its stored casing; an empty prefix matches every home.
            if (home.getName().toLowerCase().startsWith(lowerPrefix)) {
                result.suggest(home.getName());
            }
        });
    }
}
