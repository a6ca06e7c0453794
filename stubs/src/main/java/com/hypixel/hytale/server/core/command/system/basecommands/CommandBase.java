// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.basecommands.CommandBase): a command for any sender, run on the calling thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class CommandBase extends AbstractCommand {

    protected CommandBase(String name, String description) {
        super(name, description);
    }

    protected CommandBase(String description) {
        super(description);
    }

    protected abstract void executeSync(CommandContext context);

    @Override
    protected final CompletableFuture<Void> dispatch(CommandContext context) {
        executeSync(context);
        return CompletableFuture.completedFuture(null);
    }
}
