/*
 * Adapts the EssentialsPlus economy to the VaultUnlocked Economy interface, so other plugins can
 * read and change player balances through it. The world-, currency- and plugin-specific overloads
 * collapse onto a few base methods. Those base methods call the asynchronous EconomyAPI and block
 * on join() for the result. Failures arrive wrapped in a CompletionException. Each base method
 * unwraps the cause and returns false, zero or a FAILURE EconomyResponse instead of rethrowing.
 * Shared accounts, renaming and deletion are refused, and an account counts as owned and fully
 * permitted only by its own UUID.
 */
package de.rennetia.essentialsplus.common.api;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.economy.EconomyAPI;
import de.rennetia.essentialsplus.economy.exceptions.BalanceLimitExceededException;
import de.rennetia.essentialsplus.economy.exceptions.InsufficientBalanceException;
import de.rennetia.essentialsplus.economy.exceptions.PlayerNotFoundException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the VaultUnlocked Economy interface for EssentialsPlus.
 */
@SuppressWarnings("deprecation")
public class VaultUnlockedEconomyProvider implements Economy {

    /**
     * Records failures other than the expected outcomes, such as a missing player or a shortfall
     * on withdrawal.
     */
    private static final Logger LOGGER = Logger.getLogger(
            VaultUnlockedEconomyProvider.class.getName());

    /**
     * Returned by getName; it is the only instance state-like value besides the logger, so the
     * provider can be shared freely.
     */
    private static final String PLUGIN_NAME = "EssentialsPlus";

    @Override
    public boolean isEnabled() {
        return EconomyAPI.isEnabled();
    }

    @Override
    public @NotNull String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public boolean hasSharedAccountSupport() {
        return false; // EssentialsPlus doesn't support shared accounts
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return false; // EssentialsPlus uses a single currency
    }

    @Override
    public int fractionalDigits(@NotNull String plugin) {
        // Fixed at two for every plugin argument; the value is not read from the formatter that
        // format uses.
        return 2; // Standard 2 decimal places
    }

    @Override
    public @NotNull String format(@NotNull BigDecimal amount) {
        // The other three format overloads delegate here and ignore their plugin and currency
        // arguments. The amount is turned into a double because EconomyAPI formats doubles.
        return EconomyAPI.formatCurrency(amount.doubleValue());
    }

    @Override
    public @NotNull String format(@NotNull String plugin, @NotNull BigDecimal amount) {
        return format(amount);
    }

    @Override
    public @NotNull String format(@NotNull BigDecimal amount, @NotNull String currency) {
        return format(amount);
    }

    @Override
    public @NotNull String format(@NotNull String plugin, @NotNull BigDecimal amount, @NotNull String currency) {
        return format(amount);
    }

    @Override
    public boolean hasCurrency(@NotNull String currency) {
        // Accepts either configured name, ignoring case. For example, with the names "Coin" and
        // "Coins", both "coin" and "COINS" match.
        return currency.equalsIgnoreCase(EconomyAPI.getCurrencyNameSingular())
                || currency.equalsIgnoreCase(EconomyAPI.getCurrencyNamePlural());
    }

    @Override
    public @NotNull String getDefaultCurrency(@NotNull String plugin) {
        return EconomyAPI.getCurrencyNameSingular();
    }

    @Override
    public @NotNull String defaultCurrencyNamePlural(@NotNull String plugin) {
        return EconomyAPI.getCurrencyNamePlural();
    }

    @Override
    public @NotNull String defaultCurrencyNameSingular(@NotNull String plugin) {
        return EconomyAPI.getCurrencyNameSingular();
    }

    @Override
    public @NotNull Collection<String> currencies() {
        // Lists only the singular name, although hasCurrency also accepts the plural one.
        return Collections.singletonList(EconomyAPI.getCurrencyNameSingular());
    }

    @Override
    public boolean createAccount(@NotNull UUID accountID, @NotNull String name) {
        // Nothing is created: success is reported for any UUID, and the three other createAccount
        // overloads delegate here.
        return true;
    }

    @Override
    public boolean createAccount(@NotNull UUID accountID, @NotNull String name, boolean player) {
        return createAccount(accountID, name);
    }

    @Override
    public boolean createAccount(@NotNull UUID accountID, @NotNull String name, @NotNull String worldName) {
        return createAccount(accountID, name);
    }

    @Override
    public boolean createAccount(@NotNull UUID accountID, @NotNull String name, @NotNull String worldName, boolean player) {
        return createAccount(accountID, name);
    }

    @Override
    public @NotNull Map<UUID, String> getUUIDNameMap() {
        // Builds a new HashMap from every user the manager returns. If two users share a UUID, the
        // merge function (a, b) -> b keeps the later username.
        return EssentialsPlus.getUserManager().getAllUsers().stream()
                .collect(Collectors.toMap(User::getUuid, User::getUsername, (a, b) -> b, HashMap::new));
    }

    @Override
    public Optional<String> getAccountName(@NotNull UUID accountID) {
        User user = EssentialsPlus.getUserManager().getUserIfExists(accountID);
        // An unknown UUID, which the manager signals with null, becomes an empty Optional.
        return user != null ? Optional.of(user.getUsername()) : Optional.empty();
    }

    @Override
    public boolean hasAccount(@NotNull UUID accountID) {
        // Existence is probed by fetching the balance. Success means the account exists, and the
        // balance value itself is discarded. join() blocks the calling thread until the lookup
        // completes.
        try {
            EconomyAPI.getBalance(accountID).join();
            return true;
        } catch (CompletionException e) {
            // A missing player is an expected answer, so it is returned without logging.
            if (e.getCause() instanceof PlayerNotFoundException) {
                return false;
            }
            // Any other failure is logged but still answered as "no account".
            LOGGER.log(Level.WARNING, "Error checking account existence for UUID: " + accountID, e);
            return false;
        }
    }

    @Override
    public boolean hasAccount(@NotNull UUID accountID, @NotNull String worldName) {
        return hasAccount(accountID);
    }

    @Override
    public boolean renameAccount(@NotNull UUID accountID, @NotNull String name) {
        // EssentialsPlus doesn't support renaming accounts
        return false;
    }

    @Override
    public boolean renameAccount(@NotNull String plugin, @NotNull UUID accountID, @NotNull String name) {
        return renameAccount(accountID, name);
    }

    @Override
    public boolean deleteAccount(@NotNull String plugin, @NotNull UUID accountID) {
        // EssentialsPlus doesn't support deleting accounts
        return false;
    }

    @Override
    public boolean accountSupportsCurrency(@NotNull String plugin, @NotNull UUID accountID, @NotNull String currency) {
        return hasCurrency(currency);
    }

    @Override
    public boolean accountSupportsCurrency(@NotNull String plugin, @NotNull UUID accountID, @NotNull String currency, @NotNull String world) {
        return accountSupportsCurrency(plugin, accountID, currency);
    }

    /**
     * Collapses every failure, a missing player included, into zero. Callers therefore cannot tell
     * an unknown account from an empty one. All three getBalance overloads end here.
     */
    @Override
    public @NotNull BigDecimal getBalance(@NotNull String plugin, @NotNull UUID accountID) {
        try {
            double balance = EconomyAPI.getBalance(accountID).join();
            // BigDecimal.valueOf(double) uses the double's shortest string form, so 12.5 stays
            // 12.5 rather than expanding to its full binary value.
            return BigDecimal.valueOf(balance);
        } catch (CompletionException e) {
            LOGGER.log(Level.WARNING, "Error getting balance for UUID: " + accountID, e);
            return BigDecimal.ZERO;
        }
    }

    @Override
    public @NotNull BigDecimal getBalance(@NotNull String plugin, @NotNull UUID accountID, @NotNull String world) {
        return getBalance(plugin, accountID);
    }

    @Override
    public @NotNull BigDecimal getBalance(@NotNull String plugin, @NotNull UUID accountID, @NotNull String world, @NotNull String currency) {
        return getBalance(plugin, accountID);
    }

    @Override
    public boolean has(@NotNull String plugin, @NotNull UUID accountID, @NotNull BigDecimal amount) {
        try {
            // The amount is narrowed to a double before the comparison. Any failure, including a
            // missing player, answers false after logging.
            return EconomyAPI.hasBalance(accountID, amount.doubleValue()).join();
        } catch (CompletionException e) {
            LOGGER.log(Level.WARNING, "Error checking balance for UUID: " + accountID, e);
            return false;
        }
    }

    @Override
    public boolean has(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull BigDecimal amount) {
        return has(plugin, accountID, amount);
    }

    @Override
    public boolean has(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull String currency, @NotNull BigDecimal amount) {
        return has(plugin, accountID, amount);
    }

    /**
     * Maps the outcome of EconomyAPI.decreaseBalance onto an EconomyResponse. Expected rejections
     * become FAILURE responses with a short message, and only unexpected causes are logged.
     */
    @Override
    public @NotNull EconomyResponse withdraw(@NotNull String plugin, @NotNull UUID accountID, @NotNull BigDecimal amount) {
        try {
            // The reason string names the calling plugin, so the transaction can be attributed.
            double newBalance = EconomyAPI.decreaseBalance(accountID, amount.doubleValue(),
                    "Vault withdrawal by " + plugin).join();
            // A success reports the requested amount and the resulting balance, with no error
            // message.
            return new EconomyResponse(amount, BigDecimal.valueOf(newBalance), EconomyResponse.ResponseType.SUCCESS, null);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof InsufficientBalanceException ibe) {
                // The balance reported is the one carried by the exception, not a new lookup.
                return new EconomyResponse(amount, BigDecimal.valueOf(ibe.getCurrentBalance()),
                        EconomyResponse.ResponseType.FAILURE, "Insufficient balance");
            } else if (cause instanceof BalanceLimitExceededException ble && ble.isMinimumExceeded()) {
                // Falling below the minimum balance is reported to Vault as insufficient funds.
                // The reported balance adds the amount back onto the attempted balance; for
                // example, an attempted balance of -5 with an amount of 20 gives 15.
                return new EconomyResponse(amount, BigDecimal.valueOf(ble.getAttemptedBalance()).add(amount),
                        EconomyResponse.ResponseType.FAILURE, "Insufficient balance");
            } else if (cause instanceof PlayerNotFoundException) {
                // An unknown player is reported with a zero balance and is not logged.
                return new EconomyResponse(amount, BigDecimal.ZERO, EconomyResponse.ResponseType.FAILURE, "Player not found");
            } else {
                // Every remaining cause, including a maximum-side limit breach, is logged and
                // passed back with the wrapper exception's message.
                LOGGER.log(Level.WARNING, "Error withdrawing balance for UUID: " + accountID, e);
                return new EconomyResponse(amount, BigDecimal.ZERO, EconomyResponse.ResponseType.FAILURE, "Internal error: " + e.getMessage());
            }
        }
    }

    @Override
    public @NotNull EconomyResponse withdraw(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull BigDecimal amount) {
        return withdraw(plugin, accountID, amount);
    }

    @Override
    public @NotNull EconomyResponse withdraw(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull String currency, @NotNull BigDecimal amount) {
        return withdraw(plugin, accountID, amount);
    }

    /**
     * Maps the outcome of EconomyAPI.increaseBalance onto an EconomyResponse, in the same way as
     * withdraw.
     */
    @Override
    public @NotNull EconomyResponse deposit(@NotNull String plugin, @NotNull UUID accountID, @NotNull BigDecimal amount) {
        try {
            // The reason string records the depositing plugin.
            double newBalance = EconomyAPI.increaseBalance(accountID, amount.doubleValue(),
                    "Vault deposit by " + plugin).join();
            return new EconomyResponse(amount, BigDecimal.valueOf(newBalance), EconomyResponse.ResponseType.SUCCESS, null);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // Only a missing player is singled out here. Any other cause, including a balance
            // limit being exceeded, is logged and reported as an internal error.
            if (cause instanceof PlayerNotFoundException) {
                return new EconomyResponse(amount, BigDecimal.ZERO, EconomyResponse.ResponseType.FAILURE, "Player not found");
            } else {
                LOGGER.log(Level.WARNING, "Error depositing balance for UUID: " + accountID, e);
                return new EconomyResponse(amount, BigDecimal.ZERO, EconomyResponse.ResponseType.FAILURE, "Internal error: " + e.getMessage());
            }
        }
    }

    @Override
    public @NotNull EconomyResponse deposit(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull BigDecimal amount) {
        return deposit(plugin, accountID, amount);
    }

    @Override
    public @NotNull EconomyResponse deposit(@NotNull String plugin, @NotNull UUID accountID, @NotNull String worldName, @NotNull String currency, @NotNull BigDecimal amount) {
        return deposit(plugin, accountID, amount);
    }

    @Override
    public boolean createSharedAccount(@NotNull String plugin, @NotNull UUID accountID, @NotNull String name, @NotNull UUID owner) {
        // EssentialsPlus doesn't support shared accounts
        return false;
    }

    @Override
    public boolean isAccountOwner(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid) {
        // Every account belongs to a single player, so ownership reduces to UUID equality.
        return accountID.equals(uuid);
    }

    @Override
    public boolean setOwner(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid) {
        // Ownership cannot be transferred, so every request is refused.
        return false;
    }

    @Override
    public boolean isAccountMember(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid) {
        return accountID.equals(uuid); // Only the account owner is a "member"
    }

    @Override
    public boolean addAccountMember(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid) {
        return false; // Shared accounts not supported
    }

    @Override
    public boolean addAccountMember(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid, @NotNull AccountPermission... initialPermissions) {
        return false; // Shared accounts not supported
    }

    @Override
    public boolean removeAccountMember(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid) {
        return false; // Shared accounts not supported
    }

    @Override
    public boolean hasAccountPermission(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid, @NotNull AccountPermission permission) {
        // The owner is granted every permission, whichever one is asked about; everyone else has
        // none.
        return accountID.equals(uuid); // Only the account owner has permissions
    }

    @Override
    public boolean updateAccountPermission(@NotNull String plugin, @NotNull UUID accountID, @NotNull UUID uuid, @NotNull AccountPermission permission, boolean value) {
        return false; // Shared accounts not supported
    }

}
