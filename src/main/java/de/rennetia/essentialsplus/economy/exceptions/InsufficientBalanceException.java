package de.rennetia.essentialsplus.economy.exceptions;

import java.util.UUID;

/**
 * Exception thrown when a player has insufficient balance for a transaction.
 */
public class InsufficientBalanceException extends EconomyException {

    private final UUID playerUUID;
    private final double currentBalance;
    private final double requiredBalance;
    private final double deficit;

    /**
     * Create a new InsufficientBalanceException
     *
     * @param playerUUID the player's UUID
     * @param currentBalance the player's current balance
     * @param requiredBalance the required balance
     */
    public InsufficientBalanceException(UUID playerUUID, double currentBalance, double requiredBalance) {
        super(String.format("Insufficient balance: has %.2f, needs %.2f (deficit: %.2f)",
                currentBalance, requiredBalance, requiredBalance - currentBalance));
        this.playerUUID = playerUUID;
        this.currentBalance = currentBalance;
        this.requiredBalance = requiredBalance;
        this.deficit = requiredBalance - currentBalance;
    }

    /**
     * Get the player's UUID
     *
     * @return the UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get the current balance
     *
     * @return the current balance
     */
    public double getCurrentBalance() {
        return currentBalance;
    }

    /**
     * Get the required balance
     *
     * @return the required balance
     */
    public double getRequiredBalance() {
        return requiredBalance;
    }

    /**
     * Get the deficit amount
     *
     * @return the amount short
     */
    public double getDeficit() {
        return deficit;
    }
}
