/*
 * Carries one player balance change as an event: the old and new balance, a change type and a
 * reason, plus a cancel flag that listeners can set. All data fields are fixed at construction,
 * and the change amount is derived from the two balances. Only the cancelled flag can change
 * later, and the event only stores it; acting on it is left to whoever fires the event.
 */
package de.rennetia.essentialsplus.economy;

import com.hypixel.hytale.event.IEvent;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Economy Event: Balance Change
 */
public class BalanceChangeEvent implements IEvent<Void> {

    private final UUID playerUUID;
    private final String playerName;
    private final double oldBalance;
    private final double newBalance;
    private final double changeAmount;
    private final ChangeType changeType;
    private final String reason;
    private boolean cancelled;

    /**
     * Types of Balance changes.
     */
    public enum ChangeType {
        SET, INCREASE, DECREASE, TRANSFER_RECEIVE, TRANSFER_SEND, CHANGE
    }

    public BalanceChangeEvent(
            @Nonnull UUID playerUUID,
            @Nonnull String playerName,
            double oldBalance,
            double newBalance,
            @Nonnull ChangeType changeType,
            @Nullable String reason
    ) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
        // Derived as new minus old, so a decrease gives a negative value whatever the change type:
        // old 100.0, new 75.5 gives -24.5.
        this.changeAmount = newBalance - oldBalance;
        this.changeType = changeType;
        // A null reason becomes "Unknown", so getReason never returns null.
        this.reason = reason != null ? reason : "Unknown";
        this.cancelled = false;
    }

    // Getters
    @Nonnull
    public UUID getPlayerUUID() {
        // The constructor does not check its @Nonnull arguments, so a null passed in only fails
        // here on read, with a NullPointerException.
        return Objects.requireNonNull(playerUUID, "playerUUID cannot be null");
    }

    @Nonnull
    public String getPlayerName() {
        return Objects.requireNonNull(playerName, "playerName cannot be null");
    }

    public double getOldBalance() {
        return oldBalance;
    }

    public double getNewBalance() {
        return newBalance;
    }

    public double getChangeAmount() {
        return changeAmount;
    }

    @Nonnull
    public ChangeType getChangeType() {
        return Objects.requireNonNull(changeType, "changeType cannot be null");
    }

    @Nonnull
    public String getReason() {
        return Objects.requireNonNull(reason, "reason cannot be null");
    }

    /**
     * Checks if the event is cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets whether the event is cancelled.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public String toString() {
        // %.2f rounds to two decimals and uses the default locale, so the decimal separator may be
        // a comma.
        return String.format(
            "BalanceChangeEvent{player=%s(%s), old=%.2f, new=%.2f, change=%.2f, type=%s, reason='%s', cancelled=%s}",
            playerName, playerUUID, oldBalance, newBalance, changeAmount, changeType, reason, cancelled
        );
    }
}
