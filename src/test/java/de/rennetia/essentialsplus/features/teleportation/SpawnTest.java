/*
 * Exercises the spawn commands against a scripted server. Operators set main, world, first-join
 * and group spawns, list them, teleport themselves and others to each, and delete them. Messages
 * are checked for unknown groups, worlds and players and for missing permissions. The last test
 * writes spawn orders into config.json and restarts, then checks which spawn applies to /spawn,
 * first join, a later join and a respawn.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import de.rennetia.essentialsplus.ServerTest;

/** /setspawn, /spawn, /delspawn with their subs and variants; spawn on join, first join and respawn by the configured orders. */
class SpawnTest extends ServerTest {

    @Test
    void setAndUseEachKindOfSpawn() {
        // The main spawn is at 100, the default world spawn at 110 and the first-join spawn at
        // 120. Ari then moves to 150 to set the group spawn there.
        run("join Ari", "op Ari", "pos Ari 100 64 100", "Ari: /setspawn", "pos Ari 110 64 110", "Ari: /setspawn world",
            "pos Ari 120 64 120", "Ari: /setspawn firstjoin", "pos Ari 150 64 150");
        // Group names are accepted in any case and are echoed in lower case, for example OP is
        // listed as op and Nope is reported as nope. The list shows block coordinates as whole
        // numbers.
        List<String> out = run("Ari: /setspawn group OP", "Ari: /setspawn group Nope", "Ari: /spawn list");
        assertTrue(any(out, "[Ari] [EssentialsPlus] Spawn for group OP set."), out.toString());
        assertTrue(any(out, "[Ari] [EssentialsPlus] Group nope was not found."), out.toString());
        assertTrue(any(out, "[Ari] [EssentialsPlus] Main: default (100, 64, 100)"), out.toString());
        assertTrue(any(out, "[Ari] [EssentialsPlus] First join: default (120, 64, 120)"), out.toString());
        assertTrue(any(out, "[Ari] [EssentialsPlus] World default: (110, 64, 110)"), out.toString());
        assertTrue(any(out, "[Ari] [EssentialsPlus] Group op: default (150, 64, 150)"), out.toString());

        // Each subcommand teleports to its own point. An unknown world name in /spawn world gives
        // the invalid world error.
        out = run("Ari: /spawn main", "Ari: /spawn world", "Ari: /spawn firstjoin", "Ari: /spawn group OP",
            "Ari: /spawn world default", "Ari: /spawn world nowhere");
        assertTrue(any(out, "[Ari] teleported to default 100.00 64.00 100.00"), out.toString());
        assertTrue(any(out, "[Ari] teleported to default 110.00 64.00 110.00"), out.toString());
        assertTrue(any(out, "[Ari] teleported to default 120.00 64.00 120.00"), out.toString());
        assertTrue(any(out, "[Ari] teleported to default 150.00 64.00 150.00"), out.toString());
        assertTrue(any(out, "[Ari] Invalid world: no world named 'nowhere'"), out.toString());

        // Bram has only the self permissions and is in no group with a spawn yet.
        run("join Bram", "perm Bram essentialsplus.spawn.self", "perm Bram essentialsplus.spawn.group.self", "pos Bram 400 64 400");
        // Bram's /spawn group finds nothing and his plain /spawn falls back to the main spawn at
        // 100. Once the Default group spawn is set at 130, his plain /spawn goes there instead.
        out = run("Bram: /spawn group", "Bram: /spawn", "pos Ari 130 64 130", "Ari: /setspawn group Default", "Bram: /spawn", "Ari: /spawn");
        assertTrue(any(out, "[Bram] [EssentialsPlus] No spawn has been set for your group."), out.toString());
        assertTrue(any(out, "[Bram] teleported to default 100.00 64.00 100.00"), out.toString());
        assertTrue(any(out, "[Bram] teleported to default 130.00 64.00 130.00"), out.toString());
        assertTrue(any(out, "[Ari] teleported to default 150.00 64.00 150.00"), out.toString()); // the first group, OP, before Default
    }

    @Test
    void spawnOfAnotherWorld() {
        // Ivy sets the nether world spawn at 40 64 40 and then returns to the default world, so
        // the following teleports must cross worlds.
        run("world nether", "join Ivy", "op Ivy", "join Jon", "pos Ivy 40 64 40 nether", "Ivy: /setspawn world", "pos Ivy 0 64 0 default");
        // The trailing name sends Jon instead of Ivy. After the delete, the same command reports
        // that no spawn is set.
        List<String> out = run("Ivy: /spawn world nether", "Ivy: /spawn world nether Jon", "Ivy: /delspawn world nether",
            "Ivy: /spawn world nether");
        assertTrue(any(out, "[Ivy] teleported to nether 40.00 64.00 40.00"), out.toString());
        assertTrue(any(out, "[Jon] teleported to nether 40.00 64.00 40.00"), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Spawn for world nether deleted."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] No spawn has been set for world nether."), out.toString());
    }

    @Test
    void sendOtherPlayersToSpawn() {
        // Emil can send only himself to spawn, which is used below to check the refusal.
        run("join Cato", "op Cato", "pos Cato 200 64 200", "Cato: /setspawn main", "join Dina", "join Emil",
            "perm Emil essentialsplus.spawn.self");
        // Dina is put back at 5 64 5 before each send, so both the /spawn main Dina and the /spawn
        // Dina teleports show up.
        List<String> out = run("pos Dina 5 64 5", "Cato: /spawn main Dina", "pos Dina 5 64 5", "Cato: /spawn Dina",
            "Cato: /spawn Nobody", "Emil: /spawn Dina");
        assertTrue(any(out, "[Cato] [EssentialsPlus] Teleported Dina to spawn."), out.toString());
        assertTrue(out.stream().filter(l -> l.startsWith("[Dina] teleported to default")).count() == 2, out.toString());
        assertTrue(any(out, "[Cato] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Emil] You do not have permission"), out.toString());

        // A world spawn at 210 64 210 is set and Dina is sent to it by name. /spawn all then moves
        // Emil as well.
        out = run("pos Cato 210 64 210", "Cato: /setspawn world", "Cato: /spawn world default Dina", "pos Emil 600 64 600",
            "Cato: /spawn all");
        assertTrue(any(out, "[Dina] teleported to default 210.00 64.00 210.00"), out.toString());
        assertTrue(any(out, "[Cato] [EssentialsPlus] Teleported all players to spawn."), out.toString());
        assertTrue(any(out, "[Emil] teleported to default"), out.toString());
    }

    @Test
    void deleteSpawns() {
        // All four kinds of spawn are set at 300 64 300 so each can be deleted.
        run("join Fay", "op Fay", "pos Fay 300 64 300", "Fay: /setspawn", "Fay: /setspawn world", "Fay: /setspawn firstjoin",
            "Fay: /setspawn group OP");
        // Each second delete of the same spawn reports that it is no longer set. An unknown world
        // name is reported as not found.
        List<String> out = run("Fay: /delspawn", "Fay: /delspawn main", "Fay: /delspawn world default", "Fay: /delspawn world nowhere",
            "Fay: /delspawn firstjoin", "Fay: /delspawn group OP", "Fay: /delspawn group OP", "Fay: /spawn list");
        assertTrue(any(out, "[Fay] [EssentialsPlus] Main spawn deleted."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] No main spawn is set."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Spawn for world default deleted."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] World nowhere was not found."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] First-join spawn deleted."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Spawn for group OP deleted."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] No spawn is set for group OP."), out.toString());
        // After deletion the list still shows the main and first-join lines as not set. The group
        // line is dropped entirely, as the next check expects.
        assertTrue(any(out, "[Fay] [EssentialsPlus] Main: not set") && any(out, "[Fay] [EssentialsPlus] First join: not set"), out.toString());
        assertFalse(any(out, "Group op:"), out.toString());
    }

    @Test
    void joinFirstJoinAndRespawnFollowTheConfiguredOrders() throws Exception {
        // /spawn tries the group spawn before the main one. Join tries the first-join spawn before
        // the main one. Death tries the group spawn and then the main one, except that the default
        // world overrides this with the world spawn first. The restart loads these orders.
        editConfig(config -> config.add("spawn", JsonParser.parseString("{inheritedGroupSpawns: true, commandOrder: [GROUP, MAIN], joinOrder: [FIRST_JOIN, MAIN],"
            + " deathOrder: [GROUP, MAIN], worlds: {default: {deathOrder: [WORLD, MAIN]}}}")));
        restart();

        // The main spawn is at 700, the world spawn at 710, the first-join spawn at 720 and the OP
        // group spawn at 730, so each destination is told apart by its coordinate.
        run("join Gil", "op Gil", "pos Gil 700 64 700", "Gil: /setspawn main", "pos Gil 710 64 710", "Gil: /setspawn world",
            "pos Gil 720 64 720", "Gil: /setspawn firstjoin", "pos Gil 730 64 730", "Gil: /setspawn group OP", "pos Gil 0 64 0");
        // Gil is an operator, so the group spawn at 730 wins over the main spawn under
        // commandOrder.
        List<String> out = run("Gil: /spawn");
        assertTrue(any(out, "[Gil] teleported to default 730.00 64.00 730.00"), out.toString());

        // On Hedy's first join the first-join spawn at 720 applies.
        out = run("join Hedy");
        assertTrue(any(out, "[Hedy] teleported to default 720.00 64.00 720.00"), out.toString());
        // On her second join FIRST_JOIN no longer applies, so the order falls through to MAIN at
        // 700.
        out = run("quit Hedy", "join Hedy");
        assertTrue(any(out, "[Hedy] teleported to default 700.00 64.00 700.00"), out.toString());
        // Hedy dies in the default world, so its deathOrder override puts WORLD first and she
        // respawns at 710.
        out = run("pos Hedy 900 64 900", "damage Hedy 500", "respawn Hedy");
        assertTrue(any(out, "[Hedy] died"), out.toString());
        assertTrue(any(out, "[Hedy] teleported to default 710.00 64.00 710.00"), out.toString());
    }
}
