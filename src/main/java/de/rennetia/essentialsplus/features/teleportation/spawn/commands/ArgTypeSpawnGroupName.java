/*
 * Parses a spawn group name argument and suggests completions for it. Parsing passes the typed
 * text through unchanged. Suggestions filter the group spawn names held by the plugin's spawns
 * manager by a case-insensitive prefix. A single shared INSTANCE is used, because the constructor
 * is private.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.EssentialsPlus;

import javax.annotation.Nonnull;

/**
 * Argument type for spawn group names with suggestions.
 * Suggests available spawn group names when typing.
 */
public final class ArgTypeSpawnGroupName extends SingleArgumentType<String> {

    public static final ArgTypeSpawnGroupName INSTANCE = new ArgTypeSpawnGroupName();

    private ArgTypeSpawnGroupName() {
        super("group", "The name of a spawn group", "vip", "admin");
    }

    @Nonnull
    @Override
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Any string is accepted as-is, including a name for which no group spawn exists.
        return input;
    }

    @Override
    public void suggest(@Nonnull CommandSender sender,
                       @Nonnull String textAlreadyEntered,
                       int numParametersTyped,
                       @Nonnull SuggestionResult result) {
        // Both sides are lowercased, so typing "VI" matches a group named "vip" or "Vip". An empty
        // entry matches every group name.
        String prefix = textAlreadyEntered.toLowerCase();
        
        for (String groupName : EssentialsPlus.getSpawnsManager().getGroupSpawnNames()) {
            if (groupName.toLowerCase().startsWith(prefix)) {
                // The name is suggested with its stored casing, not the lowercased form used for
                // matching.
                result.suggest(groupName);
            }
        }
    }
}
