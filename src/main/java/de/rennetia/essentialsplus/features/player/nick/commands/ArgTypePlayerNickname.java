/*
 * Supplies the command argument type for a player's plain nickname. Parsing returns the typed text
 * unchanged. Tab completion draws on the nicknames that NickManager returns. A single shared
 * instance is exposed for command definitions to use.
 */
package de.rennetia.essentialsplus.features.player.nick.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.features.player.nick.NickManager;

import javax.annotation.Nonnull;

/**
 * Argument type for parsing a player's plain nickname.
 * Provides tab completion based on cached nicknames.
 */
public final class ArgTypePlayerNickname extends SingleArgumentType<String> {
    /**
     * The only instance, since the constructor is private.
     */
    public static final ArgTypePlayerNickname INSTANCE = new ArgTypePlayerNickname();

    private ArgTypePlayerNickname() {
        // Registers the type's name, its help text and two example values.
        super("player_nickname", "A player's plain nickname", new String[]{"CoolPlayer", "Notch"});
    }

    @Nonnull
    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Any string is accepted here; validation is left to the code that consumes the nickname.
        return input;
    }

    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered,
            int numParametersTyped, @Nonnull SuggestionResult result) {

        // The typed text is lowercased, then each cached plain nickname that starts with it is
        // offered as a suggestion.
        String lower = textAlreadyEntered.toLowerCase();

        NickManager.getInstance().getAllPlainNicknames().stream()
                .filter(nick -> nick.startsWith(lower))
                .forEach(result::suggest);
    }
}
