package de.rennetia.essentialsplus.economy.exceptions;

/**
 * Base exception for economy operations.
 * Unchecked, so it can be thrown from the economy's asynchronous tasks and surface as the cause of a failed future.
 */
public class EconomyException extends RuntimeException {

    /**
     * Create a new EconomyException
     *
     * @param message the detail message
     */
    public EconomyException(String message) {
        super(message);
    }
}
