package de.rennetia.essentialsplus.economy;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Direct Access to the Economy.
 */
public class EconomyAPI {

    private static EconomyManager economyManager;

    private EconomyAPI() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Initialize the EconomyAPI with the EconomyManager instance.
     *
     * @param manager EconomyManager Instance
     */
    public static void initialize(@Nonnull EconomyManager manager) {
        economyManager = manager;
    }

    @Nonnull
    private static EconomyManager getManager() {
        if (economyManager == null) {
            throw new IllegalStateException("EconomyAPI has not been initialized yet!");
        }
        return economyManager;
    }

    // ===== Get Balance =====

    /**
     * Will give back the balance of a player by UUID.
     *
     * @param playerUUID UUID of the Player
     * @return CompletableFuture<Double> with players balance
     */
    @Nonnull
    public static CompletableFuture<Double> getBalance(@Nonnull UUID playerUUID) {
        return getManager().getBalance(playerUUID);
    }

    /**
     * Will give back the balance of a player by Name.
     *
     * @param playerName Name of the Player
     * @return CompletableFuture<Double> with players balance
     */
    @Nonnull
    public static CompletableFuture<Double> getBalance(@Nonnull String playerName) {
        return getManager().getBalance(playerName);
    }

    /**
     * Check if a player has a certain amount of money.
     *
     * @param playerUUID UUID of the Player
     * @param amount Amount of money to check
     * @return CompletableFuture<Boolean> true, if the player has enough.
     */
    @Nonnull
    public static CompletableFuture<Boolean> hasBalance(@Nonnull UUID playerUUID, double amount) {
        return getManager().hasBalance(playerUUID, amount);
    }

    /**
     * Check if a player has a certain amount of money.
     *
     * @param playerName Name of the Player
     * @param amount Amount of money to check
     * @return CompletableFuture<Boolean> true, if the player has enough.
     */
    @Nonnull
    public static CompletableFuture<Boolean> hasBalance(@Nonnull String playerName, double amount) {
        return getManager().hasBalance(playerName, amount);
    }

    // ===== Set Balance =====

    /**
     * Set the balance of a player.
     *
     * @param playerUUID UUID of the Player
     * @param newBalance New balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> setBalance(
            @Nonnull UUID playerUUID,
            double newBalance,
            @Nullable String reason
    ) {
        return getManager().setBalance(playerUUID, newBalance, reason);
    }

    /**
     * Set the balance of a player.
     *
     * @param playerName Name of the Player
     * @param newBalance New balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> setBalance(
            @Nonnull String playerName,
            double newBalance,
            @Nullable String reason
    ) {
        return getManager().setBalance(playerName, newBalance, reason);
    }

    // ===== Increase Balance =====

    /**
     * Increase the balance of a player.
     *
     * @param playerUUID UUID of the Player
     * @param amount Amount to add to the balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> increaseBalance(
            @Nonnull UUID playerUUID,
            double amount,
            @Nullable String reason
    ) {
        return getManager().increaseBalance(playerUUID, amount, reason);
    }

    /**
     * Increase the balance of a player.
     *
     * @param playerName Name of the Player
     * @param amount Amount to add to the balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> increaseBalance(
            @Nonnull String playerName,
            double amount,
            @Nullable String reason
    ) {
        return getManager().increaseBalance(playerName, amount, reason);
    }

    // ===== Decrease Balance =====

    /**
     * Decrease the balance of a player.
     *
     * @param playerUUID UUID of the Player
     * @param amount Amount to subtract from the balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> decreaseBalance(
            @Nonnull UUID playerUUID,
            double amount,
            @Nullable String reason
    ) {
        return getManager().decreaseBalance(playerUUID, amount, reason);
    }

    /**
     * Decrease the balance of a player.
     *
     * @param playerName Name of the Player
     * @param amount Amount to subtract from the balance
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> decreaseBalance(
            @Nonnull String playerName,
            double amount,
            @Nullable String reason
    ) {
        return getManager().decreaseBalance(playerName, amount, reason);
    }

    // ===== Change Balance (Universal) =====

    /**
     * Change the balance of a player (positive or negative).
     *
     * @param playerUUID UUID of the Player
     * @param changeAmount Change amount (positive=increase, negative=decrease)
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> changeBalance(
            @Nonnull UUID playerUUID,
            double changeAmount,
            @Nullable String reason
    ) {
        return getManager().changeBalance(playerUUID, changeAmount, reason);
    }

    /**
     * Change the balance of a player (positive or negative).
     *
     * @param playerName Name of the Player
     * @param changeAmount Change amount (positive=increase, negative=decrease)
     * @param reason Reason for the balance change
     * @return CompletableFuture<Double> with the new balance
     */
    @Nonnull
    public static CompletableFuture<Double> changeBalance(
            @Nonnull String playerName,
            double changeAmount,
            @Nullable String reason
    ) {
        return getManager().changeBalance(playerName, changeAmount, reason);
    }

    // ===== Transfer Balance =====

    /**
     * Transfer an amount from one player to another.
     *
     * @param fromUUID UUID of the sender
     * @param toUUID UUID of the recipient
     * @param amount Amount to transfer
     * @param reason Reason for the transfer
     * @return CompletableFuture<Void>
     */
    @Nonnull
    public static CompletableFuture<Void> transferBalance(
            @Nonnull UUID fromUUID,
            @Nonnull UUID toUUID,
            double amount,
            @Nullable String reason
    ) {
        return getManager().transferBalance(fromUUID, toUUID, amount, reason);
    }

    /**
     * Transfer an amount from one player to another.
     *
     * @param fromName Name of the sender
     * @param toName Name of the recipient
     * @param amount Amount to transfer
     * @param reason Reason for the transfer
     * @return CompletableFuture<Void>
     */
    @Nonnull
    public static CompletableFuture<Void> transferBalance(
            @Nonnull String fromName,
            @Nonnull String toName,
            double amount,
            @Nullable String reason
    ) {
        return getManager().transferBalance(fromName, toName, amount, reason);
    }

    // ===== Top Balances (Leaderboard) =====

    /**
     * Get the top balances for a range of ranks.
     * This is useful for leaderboards or displaying rich lists.
     *
     * @param minRank Minimum rank to include
     * @param maxRank Maximum rank to include
     * @return CompletableFuture<LinkedHashMap<UUID, Double>> with the balances in rank order
     */
    @Nonnull
    public static CompletableFuture<LinkedHashMap<UUID, Double>> getTopBalances(int minRank, int maxRank) {
        return getManager().getTopBalances(minRank, maxRank);
    }

    // ===== Utility =====

    /**
     * Get the currency symbol.
     *
     * @return effective currency symbol (e.g., "$", "€", "£")
     */
    @Nonnull
    public static String getCurrencySymbol() {
        return Objects.requireNonNull(getManager().getConfig().getCurrencySymbol(), "currencySymbol cannot be null");
    }

    /**
     * Get the singular currency name.
     *
     * @return effective name (e.g., "Dollar", "Euro", "Pound")
     */
    @Nonnull
    public static String getCurrencyNameSingular() {
        return Objects.requireNonNull(getManager().getConfig().getCurrencyNameSingular(), "currencyNameSingular cannot be null");
    }

    /**
     * Get the plural currency name.
     *
     * @return effective plural name (e.g., "Dollars", "Euros", "Pounds")
     */
    @Nonnull
    public static String getCurrencyNamePlural() {
        return Objects.requireNonNull(getManager().getConfig().getCurrencyNamePlural(), "currencyNamePlural cannot be null");
    }

    /**
     * Format amount with the currency symbol.
     * You can use this to turn e.g. 100 -> 100.00$
     *
     * @param amount Amount
     * @return Formatted string (e.g., "100.00$")
     */
    @Nonnull
    public static String formatCurrency(double amount) {
        return Objects.requireNonNull(String.format("%.2f%s", amount, getCurrencySymbol()), "formatCurrency result cannot be null");
    }

    /**
     * Check if the economy is enabled in the configuration.
     *
     * @return true, if the economy is enabled.
     */
    public static boolean isEnabled() {
        return getManager().getConfig().isEnabled();
    }
}
