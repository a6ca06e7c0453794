// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg): a positional argument.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionProvider;

public class RequiredArg<T> extends Argument<T> {

    private ArgumentType<?> suggestions;
    private SuggestionProvider suggestionProvider;

    // Internal: made by AbstractCommand.withRequiredArg.
    public RequiredArg(String name, String description, ArgumentType<T> type) {
        super(name, description, type);
    }

    // Tab completion comes from another type; the stand-in has no tab completion, it only keeps it.
    public RequiredArg<T> withSuggestionOverride(ArgumentType<?> suggestions) {
        this.suggestions = suggestions;
        return this;
    }

    public RequiredArg<T> suggest(SuggestionProvider provider) {
        this.suggestionProvider = provider;
        return this;
    }
}
