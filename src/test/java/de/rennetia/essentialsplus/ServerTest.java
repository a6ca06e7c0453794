package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.common.events.PlayerPositionTracker;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.economy.EconomyAPI;
import standin.ConsoleServer;
import standin.Host;
import standin.Output;

/**
 * Starts the plug-in through the console server in a fresh data folder, as the host does, once per test class
 * (each class runs in a JVM of its own), and drives it with console lines.
 */
public abstract class ServerTest {

    @TempDir
    protected static Path runDir;
    protected static ConsoleServer server;
    /**
     * Plug-in threads print while the test reads. A copy-on-write list lets since() copy it
     * without locking.
     */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    /**
     * This is kept so that restart() starts with the same set as the first start.
     */
    private static Set<String> with = Set.of();

    /** On a test class: the stand-ins its server starts with (ConsoleServer.STAND_INS: vault, papi, luckperms, update). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface StartWith {
        String[] value();
    }

    @BeforeAll
    static void startServer(TestInfo info) throws Exception {
        // A class without the annotation starts with none of them.
        StartWith startWith = info.getTestClass().map(c -> c.getAnnotation(StartWith.class)).orElse(null);
        with = startWith == null ? Set.of() : Set.of(startWith.value());
        // The listener is registered before start, so startup output is captured too.
        Output.addListener(LINES::add);
        server = new ConsoleServer(runDir, with);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Restarts the plug-in on the same data folder; returns what was printed meanwhile. */
    protected static List<String> restart() throws Exception {
        // The mark is taken before stop, so shutdown output is included in the result.
        int from = LINES.size();
        server.stop();
        server = new ConsoleServer(runDir, with);
        server.start();
        return since(from);
    }

    /** Runs console lines and returns what was printed meanwhile. */
    protected static List<String> run(String... lines) {
        // Lines printed by other threads after handle returns may fall outside the result.
        // runUntil waits for those.
        int from = LINES.size();
        for (String line : lines) {
            server.handle(line);
        }
        return since(from);
    }

    /** Runs console lines and waits (up to 5 s) until a printed line contains the text; returns all lines since. */
    protected static List<String> runUntil(String expected, String... lines) {
        int from = LINES.size();
        for (String line : lines) {
            server.handle(line);
        }
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<String> seen = since(from);
            if (seen.stream().anyMatch(l -> l.contains(expected))) {
                return seen;
            }
            sleep(50);
        }
        // fail always throws. The return form only lets it stand as the method's result.
        return fail("no line containing '" + expected + "' in: " + since(from));
    }

    /** The lines printed since the given count (a snapshot: other threads keep printing). */
    private static List<String> since(int from) {
        // Size and contents come from one copy, so the range stays consistent while other threads
        // keep adding lines.
        List<String> all = new ArrayList<>(LINES);
        return new ArrayList<>(all.subList(from, all.size()));
    }

    /**
     * Joins a player, waits until the economy's pool has granted the start balance of 100, then sets the balance,
     * so that no later economy task of the test can land before either.
     */
    protected static void joinWithBalance(String name, double balance) {
        run("join " + name);
        awaitBalance(name, 100.0);
        EconomyAPI.setBalance(Host.uuidOf(name), balance, "test").join();
    }

    /** The player's stored balance (NaN for a player never seen). */
    protected static double balance(String name) {
        User user = EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf(name));
        // NaN equals nothing, so awaitBalance on an unseen player waits the full 5 s and then
        // fails.
        return user == null ? Double.NaN : user.getBalance();
    }

    /** Waits (up to 5 s) until the player's stored balance is the expected one. */
    protected static void awaitBalance(String name, double expected) {
        long end = System.currentTimeMillis() + 5000;
        // Exact comparison is enough because expected values are set or granted exactly, not
        // computed.
        while (balance(name) != expected && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(expected, balance(name), name);
    }

    /** Waits (up to 5 s) until the plug-in's position poll (every second) has recorded where the player now stands. */
    protected static void awaitTracked(String name) throws ReflectiveOperationException {
        // The private fields are read by name, so renaming them in PlayerPositionTracker breaks
        // this helper.
        Field positions = PlayerPositionTracker.class.getDeclaredField("lastPositions");
        Field position = Class.forName(PlayerPositionTracker.class.getName() + "$PlayerPosition").getDeclaredField("position");
        positions.setAccessible(true);
        position.setAccessible(true);
        Map<?, ?> last = (Map<?, ?>) positions.get(EssentialsPlus.getPositionTracker());
        // The position is captured once, so a later move makes this wait for the old one until it
        // times out.
        Object now = Universe.get().getPlayer(Host.uuidOf(name)).getTransform().getPosition();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; sleep(20)) {
            Object tracked = last.get(Host.uuidOf(name));
            if (tracked != null && now.equals(position.get(tracked))) {
                return;
            }
        }
        fail(name + " was not tracked at " + now);
    }

    /** A file in the plug-in's data folder. */
    protected static Path dataFile(String name) {
        return runDir.resolve("mods/Rennetia_EssentialsPlus").resolve(name);
    }

    /** Edits config.json as an operator would before a reload or restart. */
    protected static void editConfig(Consumer<JsonObject> change) throws IOException {
        Path file = dataFile("config.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        change.accept(config);
        // The whole file is rewritten pretty-printed, so formatting differs from the original but
        // the keys survive.
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(config));
    }

    /** Waits (up to 5 s) until a data file, saved asynchronously by the plug-in, meets the condition; returns its text. */
    protected static String awaitFile(String name, Predicate<String> condition) throws IOException {
        Path file = dataFile(name);
        // A missing file reads as "". After the deadline, the last text read is returned anyway,
        // and the caller's assertion reports it.
        String text = "";
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; sleep(50)) {
            text = Files.exists(file) ? Files.readString(file) : "";
            if (condition.test(text)) {
                break;
            }
        }
        return text;
    }

    protected static boolean any(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // This restores the flag. Later sleeps then throw at once, so the wait loops spin to
            // their deadline without pausing.
            Thread.currentThread().interrupt();
        }
    }
}
