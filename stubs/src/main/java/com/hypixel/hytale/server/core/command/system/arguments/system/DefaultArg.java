// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg): a named argument (--name value) with a default.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class DefaultArg<T> extends Argument<T> {

    private final T defaultValue;
    private final String defaultValueDescription;

    // Internal: made by AbstractCommand.withDefaultArg.
    public DefaultArg(String name, String description, ArgumentType<T> type, T defaultValue, String defaultValueDescription) {
        super(name, description, type);
        this.defaultValue = defaultValue;
        this.defaultValueDescription = defaultValueDescription;
    }

    @Override
    protected T valueWhenAbsent() {
        return defaultValue;
    }
}
