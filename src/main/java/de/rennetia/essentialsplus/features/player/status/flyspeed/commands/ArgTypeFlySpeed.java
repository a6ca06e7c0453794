package de.rennetia.essentialsplus.features.player.status.flyspeed.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Custom argument type for fly speed multipliers with auto-completion
 * (1.0 = default fly speed, up to {@link CommandFlySpeed#MAX_SPEED}).
 */
public final class ArgTypeFlySpeed extends SingleArgumentType<String> {

    public static final ArgTypeFlySpeed INSTANCE = new ArgTypeFlySpeed();

    private static final List<Double> SPEEDS = List.of(0.5, 1.0, 1.5, 2.0, 3.0, 5.0, 10.0, CommandFlySpeed.MAX_SPEED);

    private ArgTypeFlySpeed() {
        super("speed", "Fly speed multiplier (1.0 = default)", "1.0", "2.5");
    }

    @Override
    @Nonnull
    public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
        // Return the raw input; the fly speed commands parse and check the range
        return input;
    }

    @Override
    public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered,
                        int numParametersTyped, @Nonnull SuggestionResult result) {
        SPEEDS.stream()
                .filter(speed -> speed >= CommandFlySpeed.MIN_SPEED && speed <= CommandFlySpeed.MAX_SPEED)
                .distinct()
                .map(String::valueOf)
                .filter(speed -> speed.startsWith(textAlreadyEntered))
                .forEach(result::suggest);
    }
}
