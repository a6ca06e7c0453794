// Stand-in host (no real counterpart): the one sink for everything a player or the console receives.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Output {

    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

    private Output() {
    }

    // Prints "[who] text" to System.out and hands the same line to every listener.
    public static void print(String who, String text) {
        String line = "[" + who + "] " + text;
        synchronized (Output.class) {
            System.out.println(line);
        }
        for (Consumer<String> listener : LISTENERS) {
            listener.accept(line);
        }
    }

    public static void addListener(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<String> listener) {
        LISTENERS.remove(listener);
    }
}
