// Stand-in for the Hytale server API (com.hypixel.hytale.logger.HytaleLogger): prints "[LEVEL] [Class] message" to System.err.
package com.hypixel.hytale.logger;

import java.util.IllegalFormatException;
import java.util.logging.Level;

public class HytaleLogger {

    // Internal: records below this level are dropped (INFO unless -Dstandin.log.level=FINE etc.).
    private static volatile Level threshold = Level.parse(System.getProperty("standin.log.level", "INFO"));

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    // Internal.
    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    // Internal.
    public static void setThreshold(Level level) {
        threshold = level;
    }

    public Api at(Level level) {
        return new Entry(level, null);
    }

    public interface Api {

        Api withCause(Throwable cause);

        void log(String message);

        void log(String message, Object... args);
    }

    private final class Entry implements Api {

        private final Level level;
        private final Throwable cause;

        private Entry(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        @Override
        public Api withCause(Throwable cause) {
            return new Entry(level, cause);
        }

        @Override
        public void log(String message) {
            log(message, new Object[0]);
        }

        @Override
        public void log(String message, Object... args) {
            if (level.intValue() < threshold.intValue()) {
                return;
            }
            String text = String.valueOf(message);
            if (args != null && args.length > 0) {
                try {
                    text = String.format(text, args);
                } catch (IllegalFormatException ignored) {
                    // printf-style args that don't fit: keep the message as written
                }
            }
            synchronized (System.err) {
                System.err.println("[" + level.getName() + "] [" + name + "] " + text);
                if (cause != null) {
                    cause.printStackTrace(System.err);
                }
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof Throwable throwable && throwable != cause) {
                            throwable.printStackTrace(System.err);
                        }
                    }
                }
            }
        }
    }
}
