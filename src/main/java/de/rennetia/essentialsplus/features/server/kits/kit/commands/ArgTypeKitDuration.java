package de.rennetia.essentialsplus.features.server.kits.kit.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeTimeDuration;

import javax.annotation.Nonnull;

/**
 * Custom argument type for kit cooldowns: a time duration (e.g. "1d") or "onetime"
 * for a kit that can only be claimed once. Validated by CommandKitCreate.
 */
public final class ArgTypeKitDuration extends SingleArgumentType<String> {

    public static final ArgTypeKitDuration INSTANCE = new ArgTypeKitDuration();

    private static final String ONE_TIME = "onetime";

    private ArgTypeKitDuration() {
        super("time", "The kit cooldown (e.g. 1h, 1d) or 'onetime'", "1d", ONE_TIME);
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Return the raw input; CommandKitCreate validates it
        return input;
    }

    @Override
    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered,
                        int numParametersTyped, @Nonnull SuggestionResult result) {
        if (ONE_TIME.startsWith(textAlreadyEntered.toLowerCase())) {
            result.suggest(ONE_TIME);
        }
        ArgTypeTimeDuration.INSTANCE.suggest(sender, textAlreadyEntered, numParametersTyped, result);
    }
}
