/*
 * Provides /pay, with alias epay, as a shortcut for player-to-player transfers that reuses the
 * money send subcommand's shared transfer logic. It parses a target name and an amount and
 * resolves the name to a UUID first. An unresolvable name stops with an error message before any
 * economy call is made. Rejecting non-player senders, self-transfers and non-positive amounts is
 * left to the shared method.
 */
package de.rennetia.essentialsplus.features.economy.money.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneySendCommand;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The /pay command.
 * Pays money to another player.
 * Permission: essentialsplus.money.send
 */
public class CommandPay extends CommandBase {

    /**
     * The argument accepts any string; the online-player type only supplies suggestions, so the
     * typed name is checked by the UUID lookup below rather than by the parser.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player", "Player to send money to.", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    
    @Nonnull
    private final RequiredArg<Double> amountArg = this.withRequiredArg("amount", "Amount to send.", ArgTypes.DOUBLE);

    public CommandPay() {
        super("pay", "Send money to another player.");
        this.addAliases("epay");
        this.requirePermission("essentialsplus.money.send");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        java.util.UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
        double amount = amountArg.get(context);

        // Check if player was found
        if (targetUuid == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
        // A stored user record supplies the spelling shown in messages; without one, the name
        // exactly as typed is used instead.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        // The transfer runs as an interception callback keyed pay, and executeMoneyTransfer then
        // wraps its own work in a second interception keyed money send.
        CommandInterceptionManager.executeWithInterception(context, getName(), () ->
                MoneySendCommand.executeMoneyTransfer(context, targetUuid, targetUsername, amount));
    }
}
