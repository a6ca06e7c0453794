// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand): a command for any sender, started on the calling thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractAsyncCommand extends AbstractCommand {

    protected AbstractAsyncCommand(String name, String description) {
        super(name, description);
    }

    protected abstract CompletableFuture<Void> executeAsync(CommandContext context);

    @Override
    protected final CompletableFuture<Void> dispatch(CommandContext context) {
        CompletableFuture<Void> future = executeAsync(context);
        return future != null ? future : CompletableFuture.completedFuture(null);
    }
}
