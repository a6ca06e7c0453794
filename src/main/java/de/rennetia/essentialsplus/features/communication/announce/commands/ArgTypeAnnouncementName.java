/*
 * Supplies a single shared argument type, since the constructor is private, for announcement
 * names. Parsing passes the typed token through unchanged. Suggestions are the names held by the
 * plugin's announcement manager that start with what the sender has typed.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.EssentialsPlus;

import javax.annotation.Nonnull;

/**
 * Custom argument type for announcement names with tab completion
 */
public final class ArgTypeAnnouncementName extends SingleArgumentType<String> {

    public static final ArgTypeAnnouncementName INSTANCE = new ArgTypeAnnouncementName();

    private ArgTypeAnnouncementName() {
        super("name", "The name of an announcement", "welcome", "daily");
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Any token is accepted as a name, whether or not an announcement by that name exists.
        return input;
    }

    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered,
                       int numParametersTyped, @Nonnull SuggestionResult result) {
        // Both sides are lowercased, so the prefix match ignores case: typing "WEL" suggests
        // "welcome".
        String lower = textAlreadyEntered.toLowerCase();

        EssentialsPlus.getAnnouncementManager()
                .getAnnouncementNames()
                .stream()
                .filter(name -> name.toLowerCase().startsWith(lower))
                .forEach(result::suggest);
    }
}
