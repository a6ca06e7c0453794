package de.rennetia.essentialsplus.economy.exceptions;

import java.util.UUID;

/**
 * Exception thrown when a balance change is cancelled by an event handler.
 */
public class BalanceChangeCancelledException extends EconomyException {

    private final UUID playerUUID;
    private final double oldBalance;
    private final double newBalance;

    /**
     * Create a new BalanceChangeCancelledException
     *
     * @param playerUUID the player's UUID
     * @param oldBalance the old balance
     * @param newBalance the new balance that was cancelled
     */
    public BalanceChangeCancelledException(UUID playerUUID, double oldBalance, double newBalance) {
        super("Balance change was cancelled by an event handler");
        this.playerUUID = playerUUID;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
    }

    /**
     * Create a new BalanceChangeCancelledException with reason
     *
     * @param playerUUID the player's UUID
     * @param oldBalance the old balance
     * @param newBalance the new balance that was cancelled
     * @param reason     the cancellation reason
     */
    public BalanceChangeCancelledException(UUID playerUUID, double oldBalance, double newBalance, String reason) {
        super("Balance change was cancelled by an event handler: " + reason);
        this.playerUUID = playerUUID;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
    }

    /**
     * Get the player's UUID
     *
     * @return the player's UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get the old balance
     *
     * @return the old balance
     */
    public double getOldBalance() {
        return oldBalance;
    }

    /**
     * Get the new balance that was cancelled
     *
     * @return the new balance
     */
    public double getNewBalance() {
        return newBalance;
    }
}
