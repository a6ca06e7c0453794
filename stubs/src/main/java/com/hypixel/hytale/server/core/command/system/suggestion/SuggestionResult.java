// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult): collects tab completions.
package com.hypixel.hytale.server.core.command.system.suggestion;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResult {

    private final List<String> suggestions = new ArrayList<>();

    public SuggestionResult suggest(String suggestion) {
        suggestions.add(suggestion);
        return this;
    }

    // Internal.
    public List<String> getSuggestions() {
        return suggestions;
    }
}
