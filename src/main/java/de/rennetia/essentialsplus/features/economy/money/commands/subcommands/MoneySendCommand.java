/*
 * Moves money from the calling player to another player and reports the result. It works both as
 * the money send subcommand and, through its public static transfer method, for /pay. executeSync
 * resolves the typed name to a UUID and a display name, then calls executeMoneyTransfer. That
 * method rejects non-players, self-transfers and non-positive amounts before running the transfer
 * inside the interception manager. After a successful transfer, a second asynchronous lookup
 * fetches the sender's new balance for the confirmation, the receiver is notified if online, and
 * failures are mapped to message keys by exception type.
 */
package de.rennetia.essentialsplus.features.economy.money.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.economy.exceptions.BalanceChangeCancelledException;
import de.rennetia.essentialsplus.economy.exceptions.BalanceLimitExceededException;
import de.rennetia.essentialsplus.economy.exceptions.PlayerNotFoundException;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The /money send subcommand.
 * Allows a player to send money to another player.
 * Permission: essentialsplus.money.send
 */
public class MoneySendCommand extends CommandBase {

    /**
     * Any string is accepted; the online-player type only supplies suggestions, and the UUID
     * lookup decides whether the name is known.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player", "Player to send money to.", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    
    @Nonnull
    private final RequiredArg<Double> amountArg = this.withRequiredArg("amount", "Amount to send.", ArgTypes.DOUBLE);

    public MoneySendCommand() {
        super("send", "Send money to another player.");
        this.requirePermission("essentialsplus.money.send");
    }

    /**
     * Executes the money send transfer operation.
     * Public static method so it can be reused by CommandPay.
     */
    public static void executeMoneyTransfer(@Nonnull CommandContext context,
                                           @Nonnull java.util.UUID targetUuid,
                                           @Nonnull String targetUsername,
                                           double amount) {
        // Checked first because every later step reads the sender's UUID and uses it as the paying
        // account.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_only");
            return;
        }

        // The comparison uses UUIDs rather than names, so any typed name that resolves to the
        // sender's own UUID is caught.
        if (context.sender().getUuid().equals(targetUuid)) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.send_self");
            return;
        }

        // Zero and negative values such as -10 stop here, so the provider only receives a positive
        // transfer amount.
        if (amount <= 0) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.invalid_amount");
            return;
        }

        // The key money send is used for both entry points, so a /pay call is intercepted under
        // pay by its caller and again here.
        CommandInterceptionManager.executeWithInterception(context, "money send", () -> {
            // Transfer money
            EconomyProvider.transferBalance(context.sender().getUuid(), targetUuid, amount, "Transfer")
                .thenAccept(result -> {
                    // The transfer's result value is not read; the amount shown is the one
                    // requested.
                    String formattedAmount = EconomyProvider.formatCurrency(amount);

                    // Get updated sender balance
                    EconomyProvider.getBalance(context.sender().getUuid())
                        .thenAccept(newBalance -> {
                            String formattedBalance = EconomyProvider.formatCurrency(newBalance);

                            // Notify sender
                            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.send.success",
                                    Map.of("{player}", targetUsername, "{amount}", formattedAmount, "{balance}", formattedBalance));

                            // Notify receiver if online
                            PlayerRef onlineRef = Universe.get().getPlayer(targetUuid);
                            // Receivers who are not online get no message, though the funds have
                            // already moved by this point.
                            if (onlineRef != null) {
                                MessageUtils.sendTranslated(onlineRef, "essentialsplus.money.receive.success",
                                        Map.of("{player}", context.sender().getUsername(), "{amount}", formattedAmount));
                            }
                        });
                })
                .exceptionally(ex -> {
                    // The transfer failure is matched on its cause, one level below what
                    // exceptionally receives.
                    Throwable cause = ex.getCause();
                    // This branch must come before the plain BalanceLimitExceededException branch
                    // below, which would also match a minimum breach and hide the deficit.
                    if (cause instanceof BalanceLimitExceededException ble && ble.isMinimumExceeded()) {
                        // The deficit is the limit minus the balance the transfer would have left.
                        // With a minimum of 0 and a sender at 30 sending 50, the attempted balance
                        // is -20, so 0 - (-20) reports 20 missing.
                        String formattedDeficit = EconomyProvider.formatCurrency(ble.getLimitValue() - ble.getAttemptedBalance());
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.insufficient_balance",
                                Map.of("{amount}", formattedDeficit));
                    } else if (cause instanceof PlayerNotFoundException) {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_not_found");
                    } else if (cause instanceof BalanceLimitExceededException) {
                        // Any limit breach that is not a minimum breach gets a message without a
                        // value.
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.balance_limit");
                    } else if (cause instanceof BalanceChangeCancelledException) {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.transaction_cancelled");
                    } else {
                        // Other failures fall through to the generic economy message, which
                        // carries the cause's own text.
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.economy_error",
                                Map.of("{error}", cause.getMessage()));
                    }
                    return null;
                });
        });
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

        // Use the known username if the user exists, otherwise the given name
        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
        // Messages use the stored spelling when a user record exists, and the typed name
        // otherwise.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        // Delegates to the same method /pay uses, so the sender, self-transfer and amount checks
        // are kept in one place.
        executeMoneyTransfer(context, targetUuid, targetUsername, amount);
    }
}
