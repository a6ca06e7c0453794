/*
 * Five outcome states carried as the status of an InterceptionResult.
 */
package de.rennetia.essentialsplus.common.interceptions;

public enum InterceptionStatus {
    ALLOWED,
    WARMUP_REQUIRED,
    WARMUP_PENDING,
    COOLDOWN_ACTIVE,
    PRICE_INSUFFICIENT
}
