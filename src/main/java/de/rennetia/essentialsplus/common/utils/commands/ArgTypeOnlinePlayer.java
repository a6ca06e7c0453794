/*
 * Provides a command argument that accepts any text and completes it with online player names.
 * parse passes the input through unchanged, while suggest filters the universe's current players
 * by vanish visibility and typed prefix, sorts the names case-insensitively and adds each one to
 * the result.
 */
package de.rennetia.essentialsplus.common.utils.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import javax.annotation.Nonnull;

/**
 * Custom argument type for player names with auto-completion of online players.
 * Vanished players are only suggested to senders allowed to vanish themselves (as in /list).
 */
public final class ArgTypeOnlinePlayer extends SingleArgumentType<String> {

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final ArgTypeOnlinePlayer INSTANCE = new ArgTypeOnlinePlayer();

    private ArgTypeOnlinePlayer() {
        super("player", "The name of an online player", "Steve", "Alex");
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Return the raw input; the commands resolve the player themselves
        return input;
    }

    @Override
    public void suggest(
            @Nonnull CommandSender sender,
            @Nonnull String textAlreadyEntered,
            int numParametersTyped,
            @Nonnull SuggestionResult result) {

        // Lowercased once so the prefix test below is case-insensitive, e.g. "st" matches "Steve".
        String input = textAlreadyEntered.toLowerCase();
        VanishManager vanishManager = VanishManager.getInstance();
        boolean canSeeVanished = sender.hasPermission("essentialsplus.vanish.self");

        // A player passes if the sender holds the permission, the player is not vanished, or the
        // player is the sender, so a vanished sender without the permission still sees their own
        // name.
        Universe.get().getPlayers().stream()
                .filter(p -> canSeeVanished || !vanishManager.isVanished(p) || p.getUuid().equals(sender.getUuid()))
                .map(PlayerRef::getUsername)
                .filter(name -> name.toLowerCase().startsWith(input))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(result::suggest);
    }
}
