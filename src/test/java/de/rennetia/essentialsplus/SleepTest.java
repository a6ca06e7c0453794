/*
 * Checks the sleep-percentage feature with three players on the default world. The tests set night
 * with "time", start and stop sleeping with console lines, and read the world's day time directly.
 * The sleep feature works in the background, so each test waits for its messages with runUntil.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.Universe;

/** Sleep percentage: the night is skipped once the configured share (50 %) of a world's counted players sleeps. */
class SleepTest extends ServerTest {

    /**
     * Reads the day time of the default world: 0.9 or 0.8 while night is set, 0.25 once the night
     * is skipped.
     */
    private static double dayTime() {
        return Universe.get().getDefaultWorld().getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).getDayTime();
    }

    @Test
    void nightSkippedWhenHalfThePlayersSleep() {
        run("join Kim", "join Lou", "join Max", "time 0.9");
        // One sleeper out of three is not enough, so the time stays at 0.9.
        List<String> out = runUntil("[Max] [EssentialsPlus] 1/2 players are sleeping (50% needed to skip the night).", "sleep Kim");
        assertEquals(0.9, dayTime(), 1e-9);
        // The second sleeper makes 2 of 3, above 50 %, and the time jumps to 0.25.
        out = runUntil("[Max] [EssentialsPlus] Enough players slept, the night was skipped.", "sleep Lou");
        assertEquals(0.25, dayTime(), 1e-9);
        sleep(1500);
        // By now it is day, so another player sleeping, and everyone waking and leaving, prints no
        // plug-in messages.
        out = run("sleep Max", "wait 1.5", "sleep Kim off", "sleep Lou off", "sleep Max off", "quit Kim", "quit Lou", "quit Max");
        assertFalse(any(out, "[EssentialsPlus]"), out.toString());
    }

    @Test
    void afkAndVanishedPlayersAreNotCounted() {
        // Oli is AFK and Pia is vanished, so Ned is the only counted player, and his sleeping
        // alone is 100 %.
        run("join Ned", "join Oli", "join Pia", "op Oli", "op Pia", "Oli: /afk", "Pia: /vanish", "time 0.8");
        List<String> out = runUntil("[Ned] [EssentialsPlus] Enough players slept, the night was skipped.", "sleep Ned");
        // The message is not sent to Oli while he is AFK.
        assertFalse(any(out, "[Oli] [EssentialsPlus] Enough players slept"), out.toString());
        assertEquals(0.25, dayTime(), 1e-9);
        run("sleep Ned off", "quit Ned", "quit Oli", "quit Pia");
    }
}
