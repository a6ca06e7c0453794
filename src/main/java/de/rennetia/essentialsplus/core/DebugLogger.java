package de.rennetia.essentialsplus.core;

import java.util.logging.Level;

/**
 * Log levels for the plugin's debug output.
 * Debug and trace messages are logged below INFO, so they only show when the server's log level is lowered.
 */
public final class DebugLogger {

    private DebugLogger() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * @return the level for debug messages (START/END markers, decisions)
     */
    public static Level getDebugLevel() {
        return Level.FINE;
    }

    /**
     * @return the level for very verbose trace messages (e.g. every movement)
     */
    public static Level getTraceLevel() {
        return Level.FINEST;
    }
}
