// Stand-in for the Hytale server API (common base of RequiredArg, OptionalArg, DefaultArg): one declared command argument.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public abstract class Argument<T> {

    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    protected Argument(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext context) {
        return context.hasValue(this) ? (T) context.getValue(this) : valueWhenAbsent();
    }

    public boolean provided(CommandContext context) {
        return context.hasValue(this);
    }

    protected T valueWhenAbsent() {
        return null;
    }

    // Internal, for the host.
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
