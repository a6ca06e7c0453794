/*
 * Supplies one shared argument type for warp names. Parsing returns the raw text unchanged, and
 * tab completion offers every name from the warps manager whose lowercase form starts with the
 * lowercased text typed so far.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.EssentialsPlus;

import javax.annotation.Nonnull;

/**
 * Custom argument type for warp names with auto-completion.
 */
public final class ArgTypeWarpName extends SingleArgumentType<String> {

    public static final ArgTypeWarpName INSTANCE = new ArgTypeWarpName();

    private ArgTypeWarpName() {
        // The last two strings are passed as the base type's examples, next to the argument name
        // and description.
        super("name", "The name of a warp", "spawn", "market");
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // No validation happens here, so an unknown warp name parses successfully.
        return input;
    }

    @Override
    public void suggest(
            @Nonnull CommandSender sender,
            @Nonnull String textAlreadyEntered,
            int numParametersTyped,
            @Nonnull SuggestionResult result) {

        // Lowercasing both sides makes matching ignore case, e.g. typed "SP" suggests "spawn".
        String input = textAlreadyEntered.toLowerCase();

        var warpsManager = EssentialsPlus.getWarpsManager();
        warpsManager.getWarpNames().stream()
                .filter(name -> name.toLowerCase().startsWith(input))
                .forEach(result::suggest);
    }
}
