// Stand-in for the Hytale server API (supertype of SingleArgumentType): turns input into a value of T.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

public abstract class ArgumentType<T> {

    private final String name;
    private final String usage;

    protected ArgumentType(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    // Bad input: parseResult.fail(reason) (the host then reports "Invalid <arg>: <reason>").
    public abstract T parse(String input, ParseResult parseResult);

    public void suggest(CommandSender sender, String textAlreadyEntered, int numParametersTyped, SuggestionResult result) {
    }

    // Internal.
    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }
}
