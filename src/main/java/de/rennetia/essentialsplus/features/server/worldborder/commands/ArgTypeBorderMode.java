/*
 * Defines a one-word command argument that passes the typed text through unchanged and offers the
 * entries of MODES as tab-completion candidates. The constructor is private, so other code uses
 * the single shared INSTANCE.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Custom argument type for border modes (whitelist/blacklist).
 * Provides autocomplete suggestions.
 */
public final class ArgTypeBorderMode extends SingleArgumentType<String> {

    public static final ArgTypeBorderMode INSTANCE = new ArgTypeBorderMode();

    private static final List<String> MODES = List.of("whitelist", "blacklist");

    private ArgTypeBorderMode() {
        super("mode", "Border enforcement mode (whitelist/blacklist)",
                new String[]{"whitelist", "blacklist"});
    }

    /**
     * Performs no validation, so any text in any letter case, including words other than whitelist
     * and blacklist, reaches the command unchanged. Checking the value is left to whatever reads
     * the argument.
     */
    @Nonnull
    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Accept any input as-is
        return input;
    }

    @Override
    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered, 
                        int numParametersTyped, @Nonnull SuggestionResult result) {
        // Only the typed prefix is lowercased, and that is enough because the MODES entries are
        // already lowercase; "WH" therefore still suggests whitelist, and an empty prefix suggests
        // both modes.
        String lower = textAlreadyEntered.toLowerCase();
        MODES.stream()
                .filter(m -> m.startsWith(lower))
                .forEach(result::suggest);
    }
}
