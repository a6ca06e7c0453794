/*
 * Defines the root plugin command, reachable under several aliases. It prints the configured
 * version and then three clickable link lines to the sender. The reload and migrate subcommands
 * are attached to it. Because all output is sent before returning, the command completes at once.
 */
package de.rennetia.essentialsplus.features.essentialsplus.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.essentialsplus.commands.subcommands.MigrateCommand;
import de.rennetia.essentialsplus.features.essentialsplus.commands.subcommands.ReloadCommand;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandEssentialsPlus extends AbstractAsyncCommand {

    public CommandEssentialsPlus() {
        super("essentialsplus", "Change your nickname"); //TODO: Add description
        addAliases("essentials", "ess", "essp", "eess", "essversion");
        // No permission is required, so any sender can run the base command and see the version
        // and links.
        requireNoPermission();

        // Reload and migrate are registered as children, so they are reached as subcommands of
        // this root.
        addSubCommand(new ReloadCommand());
        addSubCommand(new MigrateCommand());
    }

    @NonNullDecl
    @Nonnull
    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext commandContext) {

        CommandSender sender = commandContext.sender();
        // Gold colors the clickable addresses and the pale cream colors the labels. Both colors
        // are reused for all three link lines.
        Color gold = new Color(255, 185, 33);
        Color textColor = new Color(255, 251, 224);

        // The version line goes through the helper for messages with the old tag format, unlike
        // the link lines built directly below.
        MessageUtils.sendRawWithOldTag(sender, "Version: " + ConfigManager.CURRENT_VERSION);
        // Each line joins a label with colored text whose link target is the same address it
        // shows, so the displayed and clicked addresses match.
        sender.sendMessage(Message.join(
                Message.raw("Link: ").color(textColor),
                Message.raw("https://author.example/Plugins/EssentialsPlus").color(gold).link("https://author.example/Plugins/EssentialsPlus")
        ));
        sender.sendMessage(Message.join(
                Message.raw("Wiki: ").color(textColor),
                Message.raw("https://author.example/hytale/essentials-plus").color(gold).link("https://author.example/hytale/essentials-plus")
        ));
        sender.sendMessage(Message.join(
                Message.raw("Discord: ").color(textColor),
                Message.raw("https://discord.gg/exampleinvite").color(gold).link("https://discord.gg/exampleinvite")
        ));


        // All work above runs synchronously, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
