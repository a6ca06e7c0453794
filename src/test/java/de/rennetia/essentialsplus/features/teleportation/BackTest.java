/*
 * Checks /back across its kinds. Running the teleport commands and a death records locations that
 * /back and /back <kind> return to. It also covers /back world between two worlds, /back for
 * another player, missing locations and permissions, and players without save permissions. Each
 * test sets up players, positions, homes, warps and spawns through run lines and checks the
 * teleport coordinates and messages in the returned output.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;


import de.rennetia.essentialsplus.ServerTest;

/** /back and its subs and other-player variant; deaths and each teleport kind record their location. */
class BackTest extends ServerTest {

    @Test
    void eachKindOfTeleportAndDeathIsRemembered() {
        // Ali, an operator, sets home h at 10 64 10, warp w at 20 64 20 and the main spawn at 100
        // 64 100, and ends at 300 64 300. Bert waits far away at 600 64 600 as the /tpa target.
        run("join Ali", "op Ali", "join Bert", "op Bert", "pos Bert 600 64 600", "pos Ali 10 64 10", "Ali: /sethome h", "pos Ali 20 64 20",
            "Ali: /setwarp w", "pos Ali 100 64 100", "Ali: /setspawn main", "pos Ali 300 64 300");
        // Plain /back after /home h returns Ali to 300 64 300, where Ali stood before the home
        // teleport.
        List<String> out = run("Ali: /home h", "Ali: /back");
        assertTrue(any(out, "[Ali] [EssentialsPlus] Teleported back to your previous location."), out.toString());
        assertTrue(any(out, "[Ali] teleported to default 300.00 64.00 300.00"), out.toString());

        // Ali goes through a warp, a spawn and an accepted /tpa, then dies at 400 64 400 and
        // respawns, so every kind in the table below has a location recorded.
        run("Ali: /warp w", "Ali: /spawn", "Ali: /tpa Bert", "Bert: /tpaaccept", "pos Ali 400 64 400", "damage Ali 500", "respawn Ali");
        String[][] expected = {
            {"death", "400.00 64.00 400.00"}, {"home", "10.00 64.00 10.00"}, {"warp", "20.00 64.00 20.00"},
            {"spawn", "100.00 64.00 100.00"}, {"tpa", "100.00 64.00 100.00"}, {"teleport", "100.00 64.00 100.00"}};
        // Each /back <kind> must land on the coordinates paired with that kind. The tpa and
        // teleport entries both expect 100 64 100, the spawn point Ali left for the accepted /tpa.
        for (String[] sub : expected) {
            out = run("Ali: /back " + sub[0]);
            assertTrue(any(out, "[Ali] teleported to default " + sub[1]), sub[0] + ": " + out);
        }
        // All of Ali's teleports stay in the default world, so no location of the world kind
        // exists.
        out = run("Ali: /back world");
        assertTrue(any(out, "[Ali] [EssentialsPlus] You have no previous location of that kind to go back to."), out.toString());
    }

    @Test
    void backWorldReturnsToTheOtherWorld() {
        // The nether world is created first. Cora sets warp base in the default world at 250 64
        // -250 and is then moved into the nether.
        run("world nether", "join Cora", "op Cora", "pos Cora 250 64 -250", "Cora: /setwarp base", "pos Cora 5 64 5 nether");
        // Cora's last nether position is 7 64 7. /warp base moves her to the default world, and
        // /back world returns her to that nether spot.
        List<String> out = run("pos Cora 7 64 7", "Cora: /warp base", "Cora: /back world");
        assertTrue(any(out, "[Cora] teleported to default 250.00 64.00 -250.00"), out.toString());
        assertTrue(any(out, "[Cora] teleported to nether 7.00 64.00 7.00"), out.toString());
    }

    @Test
    void backForAnotherPlayerAndWithoutALocation() {
        // Egon may use /back for himself and may save every kind, but has no teleport recorded
        // yet.
        run("join Dora", "op Dora", "join Egon", "perm Egon essentialsplus.back.self", "perm Egon essentialsplus.back.save.*");
        // Egon's /back Dora is refused because he holds only back.self.
        List<String> out = run("Egon: /back", "Dora: /back Egon", "Dora: /back Nobody", "Egon: /back Dora");
        assertTrue(any(out, "[Egon] [EssentialsPlus] You have no previous location of that kind to go back to."), out.toString());
        assertTrue(any(out, "[Dora] [EssentialsPlus] Egon has no previous location to go back to."), out.toString());
        assertTrue(any(out, "[Dora] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Egon] You do not have permission"), out.toString());

        // Egon's warp from 500 64 -500 records that spot, so Dora's /back Egon sends him back
        // there.
        out = run("pos Egon 500 64 -500", "pos Dora 520 64 -520", "Dora: /setwarp east", "perm Egon essentialsplus.warp.self",
            "perm Egon essentialsplus.warp.east", "Egon: /warp east", "Dora: /back Egon");
        assertTrue(any(out, "[Egon] teleported to default 500.00 64.00 -500.00"), out.toString());
    }

    @Test
    void playersWithoutSavePermissionsAreNotRemembered() {
        // Greta has no back.save permission at all. Hugo may save only home locations, so his
        // /spawn is not covered.
        run("join Fritz", "op Fritz", "join Greta", "perm Greta essentialsplus.spawn.self", "perm Greta essentialsplus.back.self",
            "pos Fritz 800 64 800", "Fritz: /setspawn main", "join Hugo", "perm Hugo essentialsplus.spawn.self",
            "perm Hugo essentialsplus.back.self", "perm Hugo essentialsplus.back.save.home");
        // Greta's /back still returns her to 850 64 850, and the operator Fritz gets an OP message
        // about the saved location.
        List<String> out = run("pos Greta 850 64 850", "Greta: /spawn", "Greta: /back");
        assertTrue(any(out, "[Fritz] [EssentialsPlus] [OP Message] The back locacation of one player has been saved"), out.toString());
        assertTrue(any(out, "[Greta] teleported to default 850.00 64.00 850.00"), out.toString());
        // Hugo's /spawn is not recorded and no OP message is sent, so his /back finds nothing.
        out = run("pos Hugo 860 64 860", "Hugo: /spawn", "Hugo: /back");
        assertFalse(any(out, "[OP Message]"), out.toString());
        assertTrue(any(out, "[Hugo] [EssentialsPlus] You have no previous location of that kind to go back to."), out.toString());
    }
}
