/*
 * Exercises the world border command through scripted sessions: creating square and round borders,
 * reading them back with info and list, removing them, and enforcing them on players who cross
 * them. Borders belong to a world, and commands act on the world the sender stands in, as the
 * nether steps show. Enforcement happens through a periodic position check, so that test waits
 * with runUntil and sleep rather than reading the output at once. Fill and trim first print an
 * estimate and start only on confirm.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /worldborder: create, info, list, remove, enforcement modes and bypass, fill and trim, borders across a restart. */
class WorldBorderTest extends ServerTest {

    @Test
    void createInfoListRemoveAndKeepAcrossRestart() throws Exception {
        run("join Ada", "op Ada");
        // wb is a short form of worldborder. The second create in default is refused because that
        // world already has a border.
        List<String> out = run("Ada: /worldborder create square -50 -50 50 50", "Ada: /wb info", "/worldborder list",
            "Ada: /wb create round 30");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Created a square world border in default (mode INVISIBLE_WALL)."), out.toString());
        // The size on each axis is max minus min: 50 − (−50) = 100.
        assertTrue(any(out, "[Ada] [EssentialsPlus] Square: X -50.0 to 50.0, Z -50.0 to 50.0 (100.0 x 100.0)"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] default: square (-50.0 to 50.0, -50.0 to 50.0), mode INVISIBLE_WALL"), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] World default already has a world border."), out.toString());
        // A round border is centred on the sender, so Ada at 5, 5 in the nether gives the centre
        // 5.0, 5.0. Her remove, made while still in the nether, deletes the nether border, which
        // is why default's border is the one removed next.
        out = run("world nether", "pos Ada 5 64 5 nether", "Ada: /wb create round 30", "/wb list", "Ada: /wb remove", "pos Ada 0 64 0 default");
        assertTrue(any(out, "[console] [EssentialsPlus] World borders (2)"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] nether: round (center: 5.0, 5.0 | radius: 30.0), mode INVISIBLE_WALL"), out.toString());

        // The lower-case mode "teleport" is accepted and shown as TELEPORT. With Ada at 20, −10,
        // the new border is centred there.
        out = run("Ada: /wb remove", "Ada: /wb remove", "/wb list", "pos Ada 20 64 -10", "Ada: /wb create round 30 --mode teleport");
        assertTrue(any(out, "[Ada] [EssentialsPlus] World border of default removed."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] World default has no world border."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] There are no world borders."), out.toString());
        assertTrue(any(out, "Created a round world border in default (mode TELEPORT)."), out.toString());

        // The same centre and mode come back after the restart, so borders are stored and loaded
        // again.
        restart();
        out = run("join Ada", "Ada: /wb info");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Round: center (20.0, -10.0), radius 30.0, diameter 60.0"), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Mode: TELEPORT"), out.toString());

        // The first square swaps the X bounds and the second swaps the Z bounds. Radius 0 and an
        // unknown mode are refused, and the final info shows that none of these attempts created a
        // border.
        out = run("Ada: /wb remove", "Ada: /wb create square 50 -50 -50 50", "Ada: /wb create square -50 50 50 -50",
            "Ada: /wb create round 0", "Ada: /wb create round 30 --mode lava", "Ada: /wb info", "quit Ada");
        assertTrue(any(out, "[Ada] [EssentialsPlus] The minimum X must be smaller than the maximum X."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] The minimum Z must be smaller than the maximum Z."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] The radius must be greater than zero."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Invalid mode lava."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] World default has no world border."), out.toString());
    }

    @Test
    void enforcementModesAndBypass() throws Exception {
        // Dot holds the bypass permission and Cal holds none. The square reaches from −50 to 50 on
        // both axes.
        run("join Bea", "join Cal", "join Dot", "op Bea", "perm Dot essentialsplus.worldborder.bypass",
            "Bea: /wb create square -50 -50 50 50");
        awaitTracked("Cal"); // the position poll (every second) has to know where the players are
        awaitTracked("Dot");
        // Dot at 60 is outside the border but bypasses it. Cal at 45 is inside, near the edge at
        // 50, and gets the warning.
        List<String> out = runUntil("[Cal] [EssentialsPlus] You are close", "pos Dot 60 64 0", "pos Cal 45 64 0");
        // Stepping out to 60 sends Cal back to his previous spot at 45.
        out.addAll(runUntil("[Cal] teleported to default 45.00 64.00 0.00", "pos Cal 60 64 0"));
        assertTrue(any(out, "[Cal] [EssentialsPlus] You cannot go beyond the world border."), out.toString());

        out = run("Bea: /wb remove", "Bea: /wb create round 20 --mode TELEPORT");
        // The expected message shows that Cal at 30 counts as outside the radius-20 border, so
        // TELEPORT mode moves him to spawn.
        out.addAll(runUntil("[Cal] [EssentialsPlus] You were outside the world border and have been teleported to spawn.", "pos Cal 30 64 0"));
        assertTrue(any(out, "[Cal] teleported to default 0.50 64.00 0.50"), out.toString());

        out = run("Bea: /wb remove", "Bea: /wb create round 20 --mode DAMAGE");
        out.addAll(runUntil("[Cal] [EssentialsPlus] You are outside the world border and took 1.0 damage.", "pos Cal 30 64 0", "pos Dot 40 64 0"));
        // The sleep gives the check more than a second to act on Dot, who stands further out than
        // Cal. The checks afterward expect no teleport, no message and an unchanged position.
        sleep(1200);
        out.addAll(run("pos Dot", "Bea: /wb remove", "quit Bea", "quit Cal", "quit Dot"));
        assertFalse(any(out, "[Dot] teleported"), out.toString());
        assertFalse(any(out, "[Dot] [EssentialsPlus]"), out.toString());
        assertTrue(any(out, "[Dot] pos default 40.00 64.00 0.00"), out.toString());
    }

    @Test
    void fillAndTrimWithConfirmAndCancel() {
        run("join Dee", "join Eli", "op Dee");
        List<String> out = run("Dee: /wb fill", "Dee: /wb fill cancel", "Dee: /wb trim cancel",
            "Dee: /worldborder create square -100 -100 100 100", "Dee: /wb fill");
        assertTrue(any(out, "[Dee] [EssentialsPlus] World default has no world border."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] No fill is running in default."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] No trim is running in default."), out.toString());
        // The estimate of 39 equals the area 200 × 200 = 40000 divided by a 32 × 32 chunk of 1024,
        // which is about 39.06. The real run counts each chunk touched, 8 × 8 = 64.
        assertTrue(any(out, "[Dee] [EssentialsPlus] Filling default (Square (200x200)) will generate about 39 chunks."), out.toString());
        assertFalse(any(out, "Starting to fill"), out.toString());

        // 32-block chunks: -4..3 on both axes
        out = runUntil("is complete", "Dee: /wb generate confirm");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Filling default is complete: 64 chunks generated."), out.toString());

        // The square border covers every generated chunk, so the first trim finds nothing to
        // delete. The round border of radius 40 leaves chunks outside and gets an estimate
        // instead.
        out = run("Dee: /wb trim", "Dee: /wb remove", "Dee: /wb create round 40", "Dee: /wb trim");
        assertTrue(any(out, "[Dee] [EssentialsPlus] There are no chunks outside the border of default."), out.toString());
        assertTrue(any(out, "will delete about"), out.toString());
        assertFalse(any(out, "Starting to trim"), out.toString());

        // A second confirm while the first trim runs is refused. Cancelling about a second later
        // reports 0 chunks deleted.
        out = run("Dee: /wb trim confirm", "wait 1", "Dee: /wb trim confirm", "Dee: /wb trim cancel", "wait 3.5");
        assertTrue(any(out, "[Dee] [EssentialsPlus] A trim is already running in default."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Trim of default cancelled after 0 chunks."), out.toString());

        // prune is taken as trim here. Eli stands at 90, 90, outside the radius-40 border, and is
        // moved to spawn with a notice.
        out = run("pos Eli 90 64 90", "Dee: /wb prune confirm", "wait 3.2");
        out.addAll(runUntil("is complete", "wait 0.1"));
        assertTrue(any(out, "[Eli] [EssentialsPlus] You were teleported because the area you were in is being trimmed."), out.toString());
        assertTrue(any(out, "[Eli] teleported to default 0.50 64.00 0.50"), out.toString());
        assertTrue(any(out, "chunks deleted."), out.toString());
        // Once the trim has finished, no chunk is left outside the border.
        out = run("Dee: /wb trim", "Dee: /wb remove", "quit Dee", "quit Eli");
        assertTrue(any(out, "[Dee] [EssentialsPlus] There are no chunks outside the border of default."), out.toString());
    }
}
