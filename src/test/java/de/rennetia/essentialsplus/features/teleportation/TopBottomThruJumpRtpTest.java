/*
 * Checks the position-based teleports against blocks placed by setblock. /top and /bottom use a
 * block column, /thru and /jumpto follow the view direction set by look, and /rtp uses random
 * radii. Each test runs its own and other-player variants and the not-found, unsafe and permission
 * messages. The distance helper reads the distance reported by /rtp so the tests can check it
 * against radii from the config, permissions and command arguments.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;


import de.rennetia.essentialsplus.ServerTest;

/** /top, /bottom, /thru, /jumpto, /rtp and their other-player variants. */
class TopBottomThruJumpRtpTest extends ServerTest {

    @Test
    void topAndBottomOfTheColumn() {
        // The column at 300, 300 gets two stone blocks at y 80 and 81 and an empty pair at y 30
        // and 31. A lava source at 310 70 310 gives a column with no safe spot.
        run("join Ann", "op Ann", "join Bob", "setblock 300 80 300 Rock_Stone", "setblock 300 81 300 Rock_Stone",
            "setblock 300 30 300 Empty", "setblock 300 31 300 Empty", "setblock 310 70 310 Lava_Source");
        // /top lands one block above the stone at 82 and /bottom lands at 30, with x and z centred
        // on the block at .50.
        List<String> out = run("pos Ann 300 64 300", "Ann: /top", "Ann: /bottom");
        assertTrue(any(out, "[Ann] [EssentialsPlus] Teleported to the top."), out.toString());
        assertTrue(any(out, "[Ann] teleported to default 300.50 82.00 300.50"), out.toString());
        assertTrue(any(out, "[Ann] teleported to default 300.50 30.00 300.50"), out.toString());

        out = run("pos Bob 300 64 300", "Ann: /top Bob", "Ann: /bottom Bob", "Ann: /top Nobody");
        assertTrue(any(out, "[Ann] [EssentialsPlus] Teleported Bob to the top."), out.toString());
        assertTrue(any(out, "[Bob] teleported to default 300.50 82.00 300.50"), out.toString());
        assertTrue(any(out, "[Ann] [EssentialsPlus] Teleported Bob to the bottom."), out.toString());
        assertTrue(any(out, "[Bob] teleported to default 300.50 30.00 300.50"), out.toString());
        assertTrue(any(out, "[Ann] [EssentialsPlus] Player Nobody was not found."), out.toString());
        out = run("setblock -3 80 5 Rock_Stone", "pos Bob -2.5 64 5.5", "Ann: /top Bob"); // the column of a negative x is floored
        assertTrue(any(out, "[Bob] teleported to default -2.50 81.00 5.50"), out.toString());

        // In the lava column /top finds no safe location. Bob holds only top.self, so his /bottom
        // is refused.
        out = run("pos Ann 310 64 310", "Ann: /top", "perm Bob essentialsplus.top.self", "Bob: /bottom");
        assertTrue(any(out, "[Ann] [EssentialsPlus] No safe location to teleport to was found."), out.toString());
        assertTrue(any(out, "[Bob] You do not have permission"), out.toString());
    }

    @Test
    void thruAndJumptoFollowTheView() {
        // A two-high, two-deep stone wall stands at x 400, z 389 and 390, ten blocks ahead of the
        // start at z 400.
        run("join Cid", "op Cid", "setblock 400 64 390 Rock_Stone", "setblock 400 65 390 Rock_Stone",
            "setblock 400 64 389 Rock_Stone", "setblock 400 65 389 Rock_Stone");
        // With the view used here, /thru lands just past the wall at z 388.50. /jumpto lands on
        // top of the wall at y 66.
        List<String> out = run("pos Cid 400 64 400", "look Cid 0 0", "Cid: /thru", "pos Cid 400 64 400", "Cid: /jumpto");
        assertTrue(any(out, "[Cid] [EssentialsPlus] You passed through the wall."), out.toString());
        assertTrue(any(out, "[Cid] teleported to default 400.50 64.00 388.50"), out.toString());
        assertTrue(any(out, "[Cid] [EssentialsPlus] Jumped to the block you are looking at."), out.toString());
        assertTrue(any(out, "[Cid] teleported to default 400.50 66.00 390.50"), out.toString());

        // Looking down from 500 64 500, /jumpto hits the ground at z 497.50. The flat view finds
        // no wall and the upward view finds no block within 100 blocks.
        out = run("pos Cid 500 64 500", "look Cid 0 -0.5", "Cid: /jumpto", "look Cid 0 0", "Cid: /thru", "look Cid 0 0.5", "Cid: /jumpto");
        assertTrue(any(out, "[Cid] teleported to default 500.50 64.00 497.50"), out.toString());
        assertTrue(any(out, "[Cid] [EssentialsPlus] No wall to pass through within 100 blocks."), out.toString());
        assertTrue(any(out, "[Cid] [EssentialsPlus] No block found within 100 blocks."), out.toString());
    }

    /**
     * Joins the output into one text and returns the block count from the player's first
     * "Teleported N blocks away." line. The test fails if no such line is present.
     */
    private static int distance(List<String> out, String player) {
        Matcher m = Pattern.compile("\\[" + player + "\\] \\[EssentialsPlus\\] Teleported (\\d+) blocks away.").matcher(String.join("\n", out));
        assertTrue(m.find(), out.toString());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void rtpRadiiFromConfigPermissionsAndArguments() {
        run("join Dia", "perm Dia essentialsplus.rtp");
        // Without rtp.customRadius the radius flags are not applied, so the asserted distance of
        // at least 98 rules out the requested 10 to 20.
        List<String> out = run("pos Dia 0.5 64 0.5", "Dia: /rtp --minRadius 10 --maxRadius 20");
        assertTrue(any(out, "[Dia] [EssentialsPlus] Searching for a safe location..."), out.toString());
        assertTrue(distance(out, "Dia") >= 98, out.toString());

        run("perm Dia essentialsplus.rtp.customRadius");
        // With customRadius the flags apply, and the accepted range of 8 to 21 is a little wider
        // than the requested 10 to 20.
        out = run("pos Dia 0.5 64 0.5", "Dia: /rtp --minRadius 10 --maxRadius 20");
        int d = distance(out, "Dia");
        assertTrue(d >= 8 && d <= 21, out.toString());

        // Eli's group sets the radii to 30 and 31, and the check allows 28 to 32. The unknown
        // world name gives the invalid world error.
        run("group Eli Scouts", "groupperm Scouts essentialsplus.rtp.minRadius.30", "groupperm Scouts essentialsplus.rtp.maxRadius.31",
            "join Eli", "perm Eli essentialsplus.rtp");
        out = run("pos Eli 0.5 64 0.5", "Eli: /rtp", "Eli: /rtp --world nowhere");
        d = distance(out, "Eli");
        assertTrue(d >= 28 && d <= 32, out.toString());
        assertTrue(any(out, "[Eli] Invalid world: no world named 'nowhere'"), out.toString());

        // The arena world is created here. /rtp there is refused and falls back to the default
        // world.
        out = run("world arena", "Eli: /rtp --world arena");
        assertTrue(any(out, "[Eli] [EssentialsPlus] Random teleport is not allowed here; using world default instead."), out.toString());
        assertTrue(any(out, "[Eli] teleported to default"), out.toString());
    }

    @Test
    void rtpOtherPlayer() {
        run("join Fox", "op Fox", "join Gus");
        // The line without a name prefix runs as the console, so the search message is addressed
        // to console and names Gus.
        List<String> out = run("pos Gus 0.5 64 0.5", "/rtp Gus --minRadius 40 --maxRadius 41", "Fox: /rtp Nobody");
        assertTrue(any(out, "[console] [EssentialsPlus] Searching for a safe location for Gus..."), out.toString());
        int d = distance(out, "Gus");
        assertTrue(d >= 38 && d <= 42, out.toString());
        assertTrue(any(out, "[Fox] [EssentialsPlus] Player Nobody was not found."), out.toString());
        // Gus has only the rtp node, so sending another player is refused.
        out = run("perm Gus essentialsplus.rtp", "Gus: /rtp Fox");
        assertTrue(any(out, "[Gus] You do not have permission"), out.toString());
    }
}
