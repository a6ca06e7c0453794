/*
 * Handles untempban. It first checks by name that the player is temp-banned, then, in the callback
 * passed to CommandInterceptionManager.executeWithInterception, looks up the stored User by that
 * name, lifts the ban through its UUID and confirms it using the stored username.
 */
package de.rennetia.essentialsplus.features.moderation.tempban.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandUnTempBan extends AbstractAsyncCommand {
    private final RequiredArg<String> targetPlayerName;

    public CommandUnTempBan() {
        super("untempban", "Unban a temporarily banned player");
        this.addAliases("euntempban");
        this.requirePermission("essentialsplus.tempban");
        // Suggestions list online players, but any typed name is accepted and checked against the
        // ban records.
        this.targetPlayerName = this.withRequiredArg("player", "The name of the player to unban", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    }

    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();

        String targetName = this.targetPlayerName.get(context);

        // This check works on the name rather than a UUID, and a name without an active temp ban
        // ends the command before any callback is registered.
        if (!EssentialsPlus.getUserManager().isTempBanned(targetName)) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.tempban.error.not_banned");
            return CompletableFuture.completedFuture(null);
        }

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // The User is fetched only inside the callback, so the lookup happens only when the
            // interception manager actually runs the unban.
            User target = EssentialsPlus.getUserManager().getUserIfExists(targetName);

            // Only execute unban if not cancelled
            EssentialsPlus.getUserManager().unbanUser(target.getUuid());

            // The confirmation uses the stored username, not the name as typed.
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.tempban.unban_success", Map.of("{player}", target.getUsername()));
        });

        return CompletableFuture.completedFuture(null);
    }
}
