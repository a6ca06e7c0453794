// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection):
// a pure container of sub-commands; run on its own it shows its usage.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommandCollection extends AbstractCommand {

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    @Override
    protected final CompletableFuture<Void> dispatch(CommandContext context) {
        context.sender().sendMessage(Message.raw("Usage: " + getUsage()));
        return CompletableFuture.completedFuture(null);
    }
}
