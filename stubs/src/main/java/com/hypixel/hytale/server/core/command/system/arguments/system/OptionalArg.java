// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg): a named argument (--name value), null when absent.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class OptionalArg<T> extends Argument<T> {

    // Internal: made by AbstractCommand.withOptionalArg.
    public OptionalArg(String name, String description, ArgumentType<T> type) {
        super(name, description, type);
    }
}
