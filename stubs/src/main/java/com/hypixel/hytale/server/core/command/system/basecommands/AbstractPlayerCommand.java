// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand):
// a player-only command, run on the player's world thread with the player's entity.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected AbstractPlayerCommand(String description) {
        super(description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    @Override
    protected final CompletableFuture<Void> dispatch(CommandContext context) {
        if (!(context.sender() instanceof PlayerRef playerRef)) {
            context.sender().sendMessage(Message.raw("This command can only be used by a player."));
            return CompletableFuture.completedFuture(null);
        }
        World world = playerRef.getWorldUuid() == null ? null : Universe.get().getWorld(playerRef.getWorldUuid());
        if (world == null) {
            playerRef.sendMessage(Message.raw("You are not in a world."));
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref == null || !ref.isValid()) {
                    playerRef.sendMessage(Message.raw("You are not in a world."));
                } else {
                    execute(context, ref.getStore(), ref, playerRef, world);
                }
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
