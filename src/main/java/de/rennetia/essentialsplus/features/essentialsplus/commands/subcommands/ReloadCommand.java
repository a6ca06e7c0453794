/*
 * Reloads the plugin in place. It shuts EssentialsPlus down, sets it up again, reloads kits and
 * custom commands, runs the optional group and chat-group syncs, and finally saves the
 * configuration to the plugin folder. Each step runs in sequence before the completed future is
 * returned.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class ReloadCommand extends AbstractAsyncCommand {

    public ReloadCommand() {
        super("reload", "Reload EssentialsCore configuration");
        this.requirePermission("essentialsplus.reload");
    }

    @Nonnull
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext commandContext) {
        MessageUtils.sendRawWithOldTag(commandContext.sender(),"Reloading started...");

        // fully shutdown the plugin
        EssentialsPlus.shutdownEssentialsPlus();

        // fully reinitialize the plugin
        EssentialsPlus.setupEssentialsPlus();

        // Reload kits
        EssentialsPlus.loadKits();
        // Runs after setup, so commands are loaded into the freshly initialised plugin.
        EssentialsPlus.getCustomCommandManager().loadCustomCommands();
        // Sync groups with LuckPerms if needed
        if (EssentialsPlus.getConfigManager().getGroupSystem().isSyncWithLuckPerms() &&
                EssentialsPlus.getConfigManager().getGroupSystem().syncGroupsWithLuckPerms()) {
            // Sent only when sync is enabled and the sync call returns true; because of &&, no
            // sync is attempted while it is disabled.
            MessageUtils.sendRaw(commandContext.sender(), "Groups synchronized with LuckPerms.");
        }

        // Sync chat groups with GroupSystem if needed
        if (EssentialsPlus.getConfigManager().getChat().isSyncWithGroupSystem() &&
                EssentialsPlus.getConfigManager().getChat().syncChatGroupsWithGroupSystem(
                        EssentialsPlus.getConfigManager().getGroupSystem())) {
            // Chat sync takes the group system as input, so it runs after the group sync.
            MessageUtils.sendRaw(commandContext.sender(), "Chat groups synchronized with GroupSystem.");
        }
        // Saving runs after both syncs, so the written configuration reflects its state after
        // them.
        EssentialsPlus.getConfigManager().save(EssentialsPlus.getPluginFolder());

        MessageUtils.sendRaw(commandContext.sender(), "Reloading completed.");

        return CompletableFuture.completedFuture(null);
    }
}
