package de.rennetia.essentialsplus.economy.exceptions;

import java.util.UUID;

/**
 * Exception thrown when balance operations exceed configured limits.
 */
public class BalanceLimitExceededException extends EconomyException {

    private final UUID playerUUID;
    private final double attemptedBalance;
    private final double limitValue;
    private final LimitType limitType;

    /**
     * Enum for limit types
     */
    public enum LimitType {
        MINIMUM,
        MAXIMUM
    }

    /**
     * Create a new BalanceLimitExceededException
     *
     * @param playerUUID the player's UUID
     * @param attemptedBalance the balance that was attempted
     * @param limitValue the limit that was exceeded
     * @param limitType whether it's a minimum or maximum limit
     */
    public BalanceLimitExceededException(UUID playerUUID, double attemptedBalance,
                                          double limitValue, LimitType limitType) {
        super(String.format("Balance %.2f would exceed %s limit of %.2f",
                attemptedBalance, limitType.name().toLowerCase(), limitValue));
        this.playerUUID = playerUUID;
        this.attemptedBalance = attemptedBalance;
        this.limitValue = limitValue;
        this.limitType = limitType;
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
     * Get the attempted balance
     *
     * @return the attempted balance
     */
    public double getAttemptedBalance() {
        return attemptedBalance;
    }

    /**
     * Get the limit value that was exceeded
     *
     * @return the limit value
     */
    public double getLimitValue() {
        return limitValue;
    }

    /**
     * Get the type of limit exceeded
     *
     * @return the limit type
     */
    public LimitType getLimitType() {
        return limitType;
    }

    /**
     * Check if minimum limit was exceeded
     *
     * @return true if below minimum
     */
    public boolean isMinimumExceeded() {
        return limitType == LimitType.MINIMUM;
    }

    /**
     * Check if maximum limit was exceeded
     *
     * @return true if above maximum
     */
    public boolean isMaximumExceeded() {
        return limitType == LimitType.MAXIMUM;
    }
}
