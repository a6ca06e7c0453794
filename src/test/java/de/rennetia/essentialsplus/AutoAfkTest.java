package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Automatic AFK after the configured time, its broadcast and the AFK kick. The AFK check is a singleton started once per
 * JVM and stopped by the plug-in's shutdown, so the short times are in config.json before the (first) start.
 */
class AutoAfkTest extends ServerTest {

    @RegisterExtension
    static final BeforeAllCallback SHORT_AFK_TIMES = context -> {
        Files.createDirectories(dataFile("config.json").getParent());
        Files.writeString(dataFile("config.json"),
                "{\"afk\": {\"autoAFKTime\": \"1s\", \"kick\": {\"enabled\": true, \"autoKickTime\": \"1s\"}}}");
    };

    @Test
    void inactivePlayersTurnAfkAndAreKicked() {
        // Both players chat first, so their activity counts from now. Kim's bypass permission
        // keeps her from the kick but not from turning AFK.
        List<String> out = run("join Kay", "join Kim", "perm Kim essentialsplus.afk.bypass.autokicktime", "Kay: hi", "Kim: hi");
        // Fails as soon as Kim is disconnected.
        out.addAll(waitFor("[Kim] disconnected", "[Kay] disconnected: You were kicked for being AFK too long.", "[Kim] [EssentialsPlus] Kim is now AFK."));
        assertTrue(any(out, "[Kim] [EssentialsPlus] Kay is now AFK."), out.toString());

        out = run("Kim: still here");
        assertTrue(any(out, "[Kim] [EssentialsPlus] Kim is no longer AFK."), out.toString());
    }

    /** Waits (up to 20 s: the AFK check runs every 15 s) until each text is in a line; fails on the unwanted text. */
    private static List<String> waitFor(String unwanted, String... expected) {
        List<String> seen = new ArrayList<>();
        // 40 rounds of 0.5 s give the 20 s. The loop ends early once every expected text has been
        // seen.
        for (int i = 0; i < 40 && !List.of(expected).stream().allMatch(e -> any(seen, e)); i++) {
            seen.addAll(run("wait 0.5"));
            assertFalse(any(seen, unwanted), seen.toString());
        }
        for (String e : expected) {
            assertTrue(any(seen, e), seen.toString());
        }
        return seen;
    }
}
