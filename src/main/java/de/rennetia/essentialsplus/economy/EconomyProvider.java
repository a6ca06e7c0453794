package de.rennetia.essentialsplus.economy;

import de.rennetia.essentialsplus.common.api.VaultUnlockedUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unified Economy Provider for EssentialsPlus
 * Automatically detects and uses the best available economy system:
 * 1. Internal EconomyAPI (if enabled)
 * 2. VaultUnlocked (if installed)
 * 3. None (fallback values or failed futures)
 */
@SuppressWarnings("deprecation")
public class EconomyProvider {

    private static final Logger LOGGER = Logger.getLogger(EconomyProvider.class.getName());
    /**
     * Passed to VaultUnlocked as the name of the plugin making each economy call.
     */
    private static final String PLUGIN_NAME = "EssentialsPlus";

    private EconomyProvider() {
        // Throwing here also blocks instantiation through reflection, not only through normal
        // code.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Check if any economy system is available
     *
     * @return true if economy is available
     */
    public static boolean isAvailable() {
        // True as soon as either backend answers. This says nothing about whether a later
        // VaultUnlocked call will succeed.
        return EconomyAPI.isEnabled() || VaultUnlockedUtil.isAvailable();
    }

    /**
     * Get the active economy system name
     *
     * @return Name of the active economy provider
     */
    @Nonnull
    public static String getActiveEconomyName() {
        // The internal EconomyAPI is checked first in every method. When it is enabled, it wins
        // even if VaultUnlocked is also installed.
        if (EconomyAPI.isEnabled()) {
            return "EssentialsPlus Economy";
        } else if (VaultUnlockedUtil.isAvailable()) {
            return "VaultUnlocked";
        } else {
            return "None";
        }
    }

    /**
     * Get a player's balance asynchronously
     *
     * @param playerUUID the player's UUID
     * @return CompletableFuture containing the balance
     */
    @Nonnull
    public static CompletableFuture<Double> getBalance(@Nonnull UUID playerUUID) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.getBalance(playerUUID);
        } else if (VaultUnlockedUtil.isAvailable()) {
            // supplyAsync without an executor runs the blocking VaultUnlocked call on the common
            // ForkJoinPool, off the calling thread.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    net.cfh.vault.VaultUnlockedServicesManager services =
                            net.cfh.vault.VaultUnlockedServicesManager.get();
                    net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                    // The services manager and economy are looked up fresh on every call, so a
                    // provider registered or replaced later is picked up.
                    java.math.BigDecimal balance = economy.getBalance(PLUGIN_NAME, playerUUID);
                    return balance.doubleValue();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error getting balance via VaultUnlocked for UUID: " + playerUUID, e);
                    // The VaultUnlocked failure is rethrown wrapped, so the returned future
                    // completes exceptionally with the original error as its cause.
                    throw new RuntimeException("No economy system available", e);
                }
            });
        } else {
            return CompletableFuture.failedFuture(new RuntimeException("No economy system available"));
        }
    }

    /**
     * Check if a player has at least the specified balance
     *
     * @param playerUUID the player's UUID
     * @param amount the amount to check
     * @return CompletableFuture containing true if player has at least the amount
     */
    @Nonnull
    public static CompletableFuture<Boolean> hasBalance(@Nonnull UUID playerUUID, double amount) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.hasBalance(playerUUID, amount);
        } else if (VaultUnlockedUtil.isAvailable()) {
            // Unlike getBalance, a VaultUnlocked error here is logged and turned into false rather
            // than a failed future. A caller cannot tell "too poor" from "lookup failed".
            return CompletableFuture.supplyAsync(() -> {
                try {
                    net.cfh.vault.VaultUnlockedServicesManager services =
                            net.cfh.vault.VaultUnlockedServicesManager.get();
                    net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 is passed as 0.1
                    // rather than its full binary expansion.
                    return economy.has(PLUGIN_NAME, playerUUID, java.math.BigDecimal.valueOf(amount));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error checking balance via VaultUnlocked for UUID: " + playerUUID, e);
                    return false;
                }
            });
        } else {
            // With no economy at all, every balance check answers false, so amount-gated actions
            // are refused.
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Increase a player's balance
     *
     * @param playerUUID the player's UUID
     * @param amount the amount to add
     * @param reason the reason for the change
     * @return CompletableFuture containing the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> increaseBalance(@Nonnull UUID playerUUID,
                                                             double amount,
                                                             @Nullable String reason) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.increaseBalance(playerUUID, amount, reason);
        } else if (VaultUnlockedUtil.isAvailable()) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    net.cfh.vault.VaultUnlockedServicesManager services =
                            net.cfh.vault.VaultUnlockedServicesManager.get();
                    net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                    net.milkbowl.vault2.economy.EconomyResponse response =
                            economy.deposit(PLUGIN_NAME, playerUUID, java.math.BigDecimal.valueOf(amount));
                    // Any response type other than SUCCESS is treated as a failure, and only a
                    // success carries a usable new balance.
                    if (response.type == net.milkbowl.vault2.economy.EconomyResponse.ResponseType.SUCCESS) {
                        return response.balance.doubleValue();
                    } else {
                        // This exception is thrown inside the try, so the catch below logs it and
                        // wraps it again. The response's error message ends up as the cause.
                        throw new RuntimeException("Failed to increase balance: " +
                                (response.errorMessage != null ? response.errorMessage : "Unknown error"));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error increasing balance via VaultUnlocked for UUID: " + playerUUID, e);
                    throw new RuntimeException("Failed to increase balance", e);
                }
            });
        } else {
            return CompletableFuture.failedFuture(new RuntimeException("No economy system available"));
        }
    }

    /**
     * Decrease a player's balance
     *
     * @param playerUUID the player's UUID
     * @param amount the amount to subtract
     * @param reason the reason for the change
     * @return CompletableFuture containing the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> decreaseBalance(@Nonnull UUID playerUUID,
                                                             double amount,
                                                             @Nullable String reason) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.decreaseBalance(playerUUID, amount, reason);
        } else if (VaultUnlockedUtil.isAvailable()) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    net.cfh.vault.VaultUnlockedServicesManager services =
                            net.cfh.vault.VaultUnlockedServicesManager.get();
                    net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                    net.milkbowl.vault2.economy.EconomyResponse response =
                            economy.withdraw(PLUGIN_NAME, playerUUID, java.math.BigDecimal.valueOf(amount));
                    if (response.type == net.milkbowl.vault2.economy.EconomyResponse.ResponseType.SUCCESS) {
                        return response.balance.doubleValue();
                    } else {
                        throw new RuntimeException("Failed to decrease balance: " +
                                (response.errorMessage != null ? response.errorMessage : "Unknown error"));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error decreasing balance via VaultUnlocked for UUID: " + playerUUID, e);
                    throw new RuntimeException("Failed to decrease balance", e);
                }
            });
        } else {
            return CompletableFuture.failedFuture(new RuntimeException("No economy system available"));
        }
    }

    /**
     * Set a player's balance to a specific amount
     *
     * @param playerUUID the player's UUID
     * @param newBalance the new balance
     * @param reason the reason for the change
     * @return CompletableFuture containing the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> setBalance(@Nonnull UUID playerUUID,
                                                        double newBalance,
                                                        @Nullable String reason) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.setBalance(playerUUID, newBalance, reason);
        } else if (VaultUnlockedUtil.isAvailable()) {
            // The adjustment is worked out from a balance read first, then applied as a separate
            // deposit or withdrawal. For example, a target of 50 with a current balance of 80
            // gives a difference of -30, so 30 is withdrawn. Any change made between the read and
            // the adjustment is not taken into account.
            return getBalance(playerUUID).thenCompose(currentBalance -> {
                double difference = newBalance - currentBalance;
                if (difference > 0) {
                    return increaseBalance(playerUUID, difference, reason);
                } else if (difference < 0) {
                    return decreaseBalance(playerUUID, -difference, reason);
                } else {
                    // An equal balance makes no VaultUnlocked call and returns the balance just
                    // read.
                    return CompletableFuture.completedFuture(currentBalance);
                }
            });
        } else {
            return CompletableFuture.failedFuture(new RuntimeException("No economy system available"));
        }
    }

    /**
     * Transfer balance from one player to another
     *
     * @param fromPlayerUUID the sender's UUID
     * @param toPlayerUUID the receiver's UUID
     * @param amount the amount to transfer
     * @param reason the reason for the transfer
     * @return CompletableFuture containing true if successful
     */
    @Nonnull
    public static CompletableFuture<Boolean> transferBalance(@Nonnull UUID fromPlayerUUID,
                                                              @Nonnull UUID toPlayerUUID,
                                                              double amount,
                                                              @Nullable String reason) {
        if (EconomyAPI.isEnabled()) {
            // The internal path maps its void result to true, but leaves failures as a failed
            // future. The VaultUnlocked path below completes with false instead. Callers must
            // handle both outcomes.
            return EconomyAPI.transferBalance(fromPlayerUUID, toPlayerUUID, amount, reason)
                    .thenApply(v -> true);
        } else if (VaultUnlockedUtil.isAvailable()) {
            // Money leaves the sender before it reaches the receiver. If the deposit fails, the
            // same amount is deposited back to the sender, and the future then fails with the
            // original deposit error, not the refund result. If the refund itself fails, its own
            // error ends the chain instead. Either way, the exceptionally step below logs it and
            // reports false.
            return decreaseBalance(fromPlayerUUID, amount, reason)
                    .thenCompose(senderNewBalance -> increaseBalance(toPlayerUUID, amount, reason)
                            .exceptionallyCompose(depositEx -> increaseBalance(fromPlayerUUID, amount, reason)
                                    .thenCompose(refunded -> CompletableFuture.<Double>failedFuture(depositEx))))
                    .thenApply(receiverNewBalance -> true)
                    .exceptionally(ex -> {
                        LOGGER.log(Level.WARNING, "Error transferring balance via VaultUnlocked from " +
                                fromPlayerUUID + " to " + toPlayerUUID, ex);
                        return false;
                    });
        } else {
            return CompletableFuture.failedFuture(new RuntimeException("No economy system available"));
        }
    }

    /**
     * Format an amount into a currency string
     *
     * @param amount the amount to format
     * @return formatted string (e.g., "$1,000.00")
     */
    @Nonnull
    public static String formatCurrency(double amount) {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.formatCurrency(amount);
        } else if (VaultUnlockedUtil.isAvailable()) {
            try {
                net.cfh.vault.VaultUnlockedServicesManager services =
                        net.cfh.vault.VaultUnlockedServicesManager.get();
                net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                return economy.format(java.math.BigDecimal.valueOf(amount));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error formatting currency via VaultUnlocked", e);
                // String.format uses the default locale, with no symbol or grouping. In an English
                // locale, 1234.5 becomes "1234.50".
                return String.format("%.2f", amount);
            }
        } else {
            return String.format("%.2f", amount);
        }
    }

    /**
     * Get the currency symbol
     *
     * @return currency symbol (e.g., "$")
     */
    @Nonnull
    public static String getCurrencySymbol() {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.getCurrencySymbol();
        } else if (VaultUnlockedUtil.isAvailable()) {
            // Letters are not stripped, so a format like "1.00 Dollars" yields "Dollars". A format
            // made only of digits and separators yields an empty string. "$1.00" yields "$".
            try {
                net.cfh.vault.VaultUnlockedServicesManager services =
                        net.cfh.vault.VaultUnlockedServicesManager.get();
                net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                // Format with 1 to extract the symbol
                String formatted = economy.format(java.math.BigDecimal.ONE);
                // Strip digits, whitespace and separators, leaving the symbol
                return formatted.replaceAll("[\\d\\s.,]", "");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error getting currency symbol via VaultUnlocked", e);
                // These fallbacks match the ones used when no economy is installed, so display
                // text looks the same in both cases.
                return "$";
            }
        } else {
            return "$";
        }
    }

    /**
     * Get the currency name (singular)
     *
     * @return currency name singular (e.g., "Dollar")
     */
    @Nonnull
    public static String getCurrencyNameSingular() {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.getCurrencyNameSingular();
        } else if (VaultUnlockedUtil.isAvailable()) {
            try {
                net.cfh.vault.VaultUnlockedServicesManager services =
                        net.cfh.vault.VaultUnlockedServicesManager.get();
                net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                return economy.defaultCurrencyNameSingular(PLUGIN_NAME);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error getting currency name via VaultUnlocked", e);
                return "Dollar";
            }
        } else {
            return "Dollar";
        }
    }

    /**
     * Get the currency name (plural)
     *
     * @return currency name plural (e.g., "Dollars")
     */
    @Nonnull
    public static String getCurrencyNamePlural() {
        if (EconomyAPI.isEnabled()) {
            return EconomyAPI.getCurrencyNamePlural();
        } else if (VaultUnlockedUtil.isAvailable()) {
            try {
                net.cfh.vault.VaultUnlockedServicesManager services =
                        net.cfh.vault.VaultUnlockedServicesManager.get();
                net.milkbowl.vault2.economy.Economy economy = services.economyObj();
                return economy.defaultCurrencyNamePlural(PLUGIN_NAME);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error getting currency name via VaultUnlocked", e);
                return "Dollars";
            }
        } else {
            return "Dollars";
        }
    }
}
