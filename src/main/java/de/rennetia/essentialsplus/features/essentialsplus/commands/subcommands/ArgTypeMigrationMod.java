/*
 * Command argument type for the mod to migrate from. Parsing passes the text through unchanged,
 * and suggestions offer the supported names that start with what was typed, ignoring case.
 * Checking that a name is supported is left to MigrateCommand.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Auto-complete for supported migration mods.
 */
public final class ArgTypeMigrationMod extends SingleArgumentType<String> {
    /**
     * Shared singleton; the private constructor prevents other instances.
     */
    public static final ArgTypeMigrationMod INSTANCE = new ArgTypeMigrationMod();

    /**
     * Must hold the same names as the array passed to the constructor and the checks in
     * MigrateCommand.
     */
    private static final List<String> MODS = List.of(
        "Hyssentials",
        "EliteEssentials",
        "EssentialsCore",
        "HomesPlus",
        "HomeManager",
        "KuksoHyWarps",
        "HyEssentialsX",
        "HytHomes",
        "KGWarps",
        "HyCommands",
        "TheEconomy"
    );

    private ArgTypeMigrationMod() {
        // MODS is not yet initialized here, since INSTANCE is created first
        super(
            "mod",
            "The mod to migrate from",
            new String[]{"Hyssentials", "EliteEssentials", "EssentialsCore", "HomesPlus", "HomeManager",
                "KuksoHyWarps", "HyEssentialsX", "HytHomes", "KGWarps", "HyCommands", "TheEconomy"}
        );
    }

    @Nonnull
    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        return input;
    }

    public void suggest(
        @Nonnull CommandSender sender,
        @Nonnull String textAlreadyEntered,
        int numParametersTyped,
        @Nonnull SuggestionResult result
    ) {
        // Prefix match ignoring case, e.g. "home" suggests HomesPlus and HomeManager; an empty
        // string suggests every name.
        String lower = textAlreadyEntered.toLowerCase();
        MODS.stream()
            .filter(m -> m.toLowerCase().startsWith(lower))
            .forEach(result::suggest);
    }
}
