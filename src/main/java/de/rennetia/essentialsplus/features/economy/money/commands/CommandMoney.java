/*
 * Shows the calling player their own balance and serves as the root of the money command tree. One
 * usage variant and five subcommands (send, set, add, remove, top) are registered beneath it. On
 * execution the balance lookup is handed to the interception manager and answered asynchronously.
 * A successful lookup is formatted and sent as a translated message, and a failed one is reported
 * with the generic economy error.
 */
package de.rennetia.essentialsplus.features.economy.money.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneyAddCommand;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneyRemoveCommand;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneySendCommand;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneySetCommand;
import de.rennetia.essentialsplus.features.economy.money.commands.subcommands.MoneyTopCommand;
import de.rennetia.essentialsplus.features.economy.money.commands.variants.MoneyViewCommand;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The /money command.
 * Displays the player's current balance.
 * Permission: essentialsplus.money.view.self
 */
public class CommandMoney extends AbstractPlayerCommand {

    public CommandMoney() {
        super("money", "Check your balance");
        // Each of these six aliases names this same command, alongside money itself.
        this.addAliases("balance", "bal", "emoney", "economy", "eco", "wallet");
        // This permission guards only the root command; each subcommand sets its own in its
        // constructor, as add and send do.
        this.requirePermission("essentialsplus.money.view.self");

        // Add usage variant
        this.addUsageVariant(new MoneyViewCommand());

        // Add subcommands
        this.addSubCommand(new MoneySendCommand());
        this.addSubCommand(new MoneySetCommand());
        this.addSubCommand(new MoneyAddCommand());
        this.addSubCommand(new MoneyRemoveCommand());
        this.addSubCommand(new MoneyTopCommand());
    }

    /**
     * As a player command this receives the caller's PlayerRef, whose UUID is the account looked
     * up and which also receives the reply.
     */
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The lookup is passed to the interception manager as a callback keyed by the plain
        // command name rather than run directly.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            EconomyProvider.getBalance(playerRef.getUuid())
                    .thenAccept(balance -> {
                        // Runs when the asynchronous lookup completes, not during execute, and
                        // formats the raw balance with the provider's currency formatter for the
                        // {balance} placeholder.
                        String formattedBalance = EconomyProvider.formatCurrency(balance);

                        MessageUtils.sendTranslated(playerRef, "essentialsplus.money.balance.self",
                                Map.of("{balance}", formattedBalance));
                    })
                    .exceptionally(ex -> {
                        // The text shown is the message of the exception's cause, one level below
                        // what exceptionally receives; returning null lets the chain complete
                        // normally so no error propagates further.
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.error.economy_error",
                                Map.of("{error}", ex.getCause().getMessage()));
                        return null;
                    });
        });
    }
}
