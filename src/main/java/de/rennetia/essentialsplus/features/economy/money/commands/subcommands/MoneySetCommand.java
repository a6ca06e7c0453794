/*
 * Handles the "set" subcommand, which replaces a player's balance with an amount given by an
 * administrator. It resolves the typed name to a UUID and stops on an unknown name or a negative
 * amount. Otherwise it hands the balance change to the interception manager under the label "money
 * set", and the economy provider performs the change asynchronously. On success the sender gets
 * the formatted new balance, and the target gets a notice if online. On failure the type of the
 * exception's cause picks one translated error message.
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
import java.util.UUID;

import javax.annotation.Nonnull;

public class MoneySetCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;
    @Nonnull
    private final RequiredArg<Double> amountArg;

    public MoneySetCommand() {
        super("set", "Set a player's balance.");
        // The argument is a plain string rather than an online-player type, so offline players can
        // be targeted too. Online player names are only offered as suggestions.
        this.targetPlayerArg = withRequiredArg("player", "Player to set balance for.", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        this.amountArg = withRequiredArg("amount", "New balance amount.", ArgTypes.DOUBLE);
        
        // Only senders holding this permission can set balances.
        requirePermission("essentialsplus.money.set");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        // A null result means the name could not be resolved. The null check comes after the
        // amount is read.
        UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
        double amount = amountArg.get(context);

        if (targetUuid == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // Get username for display (from database for offline players)
        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
        // Falls back to the typed name when no stored user exists, so the confirmation always has
        // a name to show.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;
        
        // Zero passes this check, so a balance can be set to exactly zero. Any negative amount is
        // rejected before the economy provider is called.
        if (amount < 0) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.invalid_amount");
            return;
        }

        // getName() yields "set", so the interception label is "money set". The balance change is
        // passed as a lambda instead of being run directly, and "Admin Set" goes along as the
        // reason text.
        CommandInterceptionManager.executeWithInterception(context, "money " + getName(), () -> EconomyProvider.setBalance(targetUuid, amount, "Admin Set")
                .thenAccept(newBalance -> {
                    String formattedBalance = EconomyProvider.formatCurrency(newBalance);
                    MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.admin.set", Map.of("{player}", targetUsername, "{balance}", formattedBalance));

                    // Notify target if online
                    PlayerRef onlineRef = Universe.get().getPlayer(targetUuid);
                    if (onlineRef != null) {
                        MessageUtils.sendTranslated(onlineRef, "essentialsplus.money.admin.set_notify", Map.of("{balance}", formattedBalance));
                    }
                }).exceptionally(ex -> {
                    // The failure arrives wrapped, so its cause picks the message. For example, a
                    // BalanceLimitExceededException makes the sender see its limit value formatted
                    // as currency.
                    Throwable cause = ex.getCause();
                    if (cause instanceof PlayerNotFoundException) {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_not_found");
                    } else if (cause instanceof BalanceLimitExceededException ble) {
                        String limitValue = EconomyProvider.formatCurrency(ble.getLimitValue());
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.balance_limit_exceeded", Map.of("{limit}", limitValue));
                    } else if (cause instanceof BalanceChangeCancelledException) {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.transaction_cancelled");
                    } else {
                        MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.economy_error", Map.of("{error}", cause.getMessage()));
                    }
                    // Returning null recovers the chain, so the failure ends at the translated
                    // message.
                    return null;
                }));
    }
}
