/*
 * Lets an administrator credit a player's balance by a positive amount and reports the outcome to
 * the admin, and to the target when online. Input passes through three steps in order. The typed
 * name is resolved to a UUID, the display name is taken from the stored user record or the typed
 * text, and the amount is checked to be above zero. Only then is the increase handed to the
 * interception manager under the key money add. The asynchronous result becomes translated
 * messages, and each of three known economy exceptions is mapped to its own message key.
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
 * The /money add subcommand.
 * Allows admins to add money to a player's balance.
 * Permission: essentialsplus.money.add
 */
public class MoneyAddCommand extends CommandBase {

    /**
     * Any string is accepted here; the online-player type only feeds suggestions, and the name is
     * validated by the UUID lookup.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg = this.withRequiredArg("player", "Player to add money to.", ArgTypes.STRING)
            .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    
    @Nonnull
    private final RequiredArg<Double> amountArg = this.withRequiredArg("amount", "Amount to add.", ArgTypes.DOUBLE);

    public MoneyAddCommand() {
        super("add", "Add money to a player's balance.");
        this.requirePermission("essentialsplus.money.add");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        java.util.UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
        // The amount is read before the name check but validated after it, so a bad name is
        // reported ahead of a bad amount.
        double amount = amountArg.get(context);

        // Check if player was found
        if (targetUuid == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
        // A missing user record falls back to the name as typed, so messages still have a name to
        // show.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        // Zero and negative values such as -5 stop here with the invalid amount message, so the
        // provider only receives a positive increase.
        if (amount <= 0) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.invalid_amount");
            return;
        }

        // The key is prefixed with money because getName() alone returns add. The provider also
        // receives the reason text Admin Add along with the target and amount.
        CommandInterceptionManager.executeWithInterception(context, "money " + getName(), () -> {
            EconomyProvider.increaseBalance(targetUuid, amount, "Admin Add")
                    .thenAccept(newBalance -> {
                        String formattedAmount = EconomyProvider.formatCurrency(amount);
                        String formattedBalance = EconomyProvider.formatCurrency(newBalance);

                        // Send confirmation to admin
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.admin.add",
                                Map.of("{player}", targetUsername, "{amount}", formattedAmount, "{balance}", formattedBalance));

                        // Notify target player if online
                        PlayerRef onlineRef = Universe.get().getPlayer(targetUuid);
                        // getPlayer yields null for players not online, who get no notice; the
                        // credit has already been applied by the time this runs.
                        if (onlineRef != null) {
                            MessageUtils.sendTranslated(onlineRef, "essentialsplus.money.admin.add_notify",
                                    Map.of("{amount}", formattedAmount, "{balance}", formattedBalance));
                        }
                    })
                    .exceptionally(ex -> {
                        // The economy exception is read from the cause of what exceptionally
                        // receives before being matched against the three known types.
                        Throwable cause = ex.getCause();
                        if (cause instanceof PlayerNotFoundException) {
                            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_not_found");
                        } else if (cause instanceof BalanceLimitExceededException ble) {
                            // The limit carried by the exception is formatted and shown in the
                            // {limit} placeholder so the admin sees which bound the credit would
                            // have crossed.
                            String limitValue = EconomyProvider.formatCurrency(ble.getLimitValue());
                            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.balance_limit_exceeded",
                                    Map.of("{limit}", limitValue));
                        } else if (cause instanceof BalanceChangeCancelledException) {
                            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.transaction_cancelled");
                        } else {
                            // Any other failure falls through to the generic economy message,
                            // which carries the cause's own text.
                            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.economy_error",
                                    Map.of("{error}", cause.getMessage()));
                        }
                        return null;
                    });
        });
    }
}
