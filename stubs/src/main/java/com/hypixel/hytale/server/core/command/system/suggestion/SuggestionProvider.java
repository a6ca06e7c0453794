// Stand-in for the Hytale server API (functional parameter of RequiredArg.suggest): fills tab completions.
package com.hypixel.hytale.server.core.command.system.suggestion;

import com.hypixel.hytale.server.core.command.system.CommandSender;

@FunctionalInterface
public interface SuggestionProvider {

    void suggest(CommandSender sender, String textAlreadyEntered, int numParametersTyped, SuggestionResult result);
}
