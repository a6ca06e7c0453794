// Stand-in for VaultUnlocked's API (net.milkbowl.vault2.economy.EconomyResponse): outcome of a deposit or withdrawal.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

public class EconomyResponse {

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public enum ResponseType {
        SUCCESS,
        FAILURE
    }
}
