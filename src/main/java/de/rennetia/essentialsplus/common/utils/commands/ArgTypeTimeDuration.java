package de.rennetia.essentialsplus.common.utils.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.common.utils.TimeUtil;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Custom argument type for time durations such as "30m", "1d" or "1d12h" with auto-completion.
 * The value is parsed by the commands with {@link TimeUtil#parseTime(String)}.
 */
public final class ArgTypeTimeDuration extends SingleArgumentType<String> {

    public static final ArgTypeTimeDuration INSTANCE = new ArgTypeTimeDuration();

    /** Units understood by TimeUtil: years, months, weeks, days, hours, minutes, seconds. */
    private static final List<String> UNITS = List.of("s", "m", "h", "d", "w", "mo", "y");

    private static final List<String> EXAMPLES = List.of(
            "30s", "5m", "30m", "1h", "12h", "1d", "7d", "1w", "1mo", "1y"
    );

    private ArgTypeTimeDuration() {
        super("time", "A time duration (e.g. 30m, 1d, 1d12h)", "30m", "1d");
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Return the raw input; the commands validate it with TimeUtil
        return input;
    }

    @Override
    public void suggest(
            @Nonnull CommandSender sender,
            @Nonnull String textAlreadyEntered,
            int numParametersTyped,
            @Nonnull SuggestionResult result) {

        String input = textAlreadyEntered.toLowerCase();

        // A number was typed: offer every unit after it ("10" -> "10s", "10m", ...)
        if (!input.isEmpty() && Character.isDigit(input.charAt(input.length() - 1))) {
            UNITS.stream()
                    .map(unit -> input + unit)
                    .filter(TimeUtil::isValidTimeFormat)
                    .forEach(result::suggest);
            return;
        }

        EXAMPLES.stream()
                .filter(example -> example.startsWith(input))
                .forEach(result::suggest);
    }
}
