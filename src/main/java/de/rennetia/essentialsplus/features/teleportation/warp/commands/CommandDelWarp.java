/*
 * Deletes a named warp through a permission-gated command with three extra aliases. The removal
 * and the reply to the sender are handed to the interception manager as one action under this
 * command's name. The returned future is already complete and does not track that action.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * /delwarp <name> - Deletes a warp
 */
public class CommandDelWarp extends AbstractAsyncCommand {

    /**
     * Parsed with ArgTypeWarpName and read per invocation through get(context).
     */
    private final RequiredArg<String> warpName;

    public CommandDelWarp() {
        super("delwarp", "Delete a warp");
        this.warpName = withRequiredArg("name", "The name of the warp", ArgTypeWarpName.INSTANCE);

        requirePermission("essentialsplus.delwarp");
        addAliases("remwarp", "rmwarp", "edelwarp");
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        // Read before the lambda, so the deferred action captures a plain string.
        String name = warpName.get(context);

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // The boolean result drives the reply; the plugin's data directory is passed as a
            // File.
            boolean removed = warpsManager.removeWarp(name,
                    EssentialsPlus.getPlugin().getDataDirectory().toFile());
            // True picks the success key, false the not_found key; {warp} is filled with the
            // requested name either way.
            MessageUtils.sendTranslated(context.sender(),
                    removed ? "essentialsplus.delwarp.success" : "essentialsplus.delwarp.error.not_found",
                    Map.of("{warp}", name));
        });

        return CompletableFuture.completedFuture(null);
    }
}
