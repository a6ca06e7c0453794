/*
 * Defines a string argument for mail filters that accepts any input and offers the four known
 * filter names as completions.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An argument type that provides mail filter suggestions for tab completion.
 */
public final class  ArgTypeMailFilter extends SingleArgumentType<String> {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ArgTypeMailFilter INSTANCE = new ArgTypeMailFilter();
    
    private static final List<String> FILTERS = List.of(
        "inbox",
        "unread",
        "read",
        "sent"
    );

    private ArgTypeMailFilter() {
        // Registers the argument name, its help text and two example values.
        super("filter", "Mail filter (inbox/unread/read/sent)", new String[]{"inbox", "unread"});
    }

    @Nonnull
    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Return the input as-is without any validation
        return input;
    }

    public void suggest(
            @Nonnull CommandSender sender,
            @Nonnull String textAlreadyEntered,
            int numParametersTyped,
            @Nonnull SuggestionResult result) {
        // Lower-cases the typed text and suggests each filter it prefixes. For example, "Un"
        // suggests only "unread", and empty text suggests all four.
        String lower = textAlreadyEntered.toLowerCase();
        FILTERS.stream().filter(f -> f.startsWith(lower)).forEach(result::suggest);
    }
}
