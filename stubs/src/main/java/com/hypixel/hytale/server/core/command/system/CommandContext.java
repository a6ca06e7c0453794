// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.CommandContext): one command invocation (sender, raw input, parsed argument values).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {

    private final CommandSender sender;
    private final String inputString;
    private final Map<Argument<?>, Object> values = new HashMap<>();

    // Internal: built by the CommandManager.
    public CommandContext(CommandSender sender, String inputString) {
        this.sender = sender;
        this.inputString = inputString;
    }

    public CommandSender sender() {
        return sender;
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef playerRef ? playerRef.getReference() : null;
    }

    // The line as typed, without the leading "/", with the command token.
    public String getInputString() {
        return inputString;
    }

    // Internal: argument values, set by the CommandManager, read through Argument.get/provided.
    public void setValue(Argument<?> argument, Object value) {
        values.put(argument, value);
    }

    public boolean hasValue(Argument<?> argument) {
        return values.containsKey(argument);
    }

    public Object getValue(Argument<?> argument) {
        return values.get(argument);
    }
}
