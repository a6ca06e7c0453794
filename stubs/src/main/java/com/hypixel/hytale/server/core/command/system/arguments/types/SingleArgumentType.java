// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType): an argument type that reads one token.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public abstract class SingleArgumentType<T> extends ArgumentType<T> {

    private final String[] examples;

    protected SingleArgumentType(String name, String usage, String... examples) {
        super(name, usage);
        this.examples = examples;
    }
}
