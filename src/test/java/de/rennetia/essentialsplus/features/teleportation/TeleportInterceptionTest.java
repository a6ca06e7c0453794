/*
 * Checks the warmup, cooldown and price interceptions that config.json puts on teleport commands.
 * A @BeforeAll hook writes the rules once, restarts, and sets a warp and a main spawn that all
 * tests share. The player helper gives each test's players a starting balance and permission
 * nodes. Each test triggers commands and waits with runUntil or awaitTracked for delayed output,
 * then reads warmup state from CommandInterceptionManager and balances from ServerTest. The
 * permission nodes under reduce are expected to shorten or remove a warmup, a cooldown or a price.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import de.rennetia.essentialsplus.ServerTest;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import standin.Host;

/** Warmup, cooldown and price from config.json `commandInterceptions` on the teleport commands. */
class TeleportInterceptionTest extends ServerTest {

    @BeforeAll
    static void configureInterceptions() throws Exception {
        // /home waits 2s. /top waits 1s and lets the player move meanwhile. /spawn and /jumpto
        // each have a 1m cooldown. /warp costs 25. /tpa costs 10 and also has a 1m cooldown.
        editConfig(config -> config.add("commandInterceptions", JsonParser.parseString("{commands: ["
            + "{command: home, warmup: '2s'}, {command: top, warmup: '1s', warmupMovementAllowed: true},"
            + "{command: spawn, cooldown: '1m'}, {command: jumpto, cooldown: '1m'},"
            + "{command: warp, price: 25}, {command: tpa, price: 10, cooldown: '1m'}]}")));
        restart();
        // Op sets the market warp and the main spawn, both at 300 64 300, for the warp and spawn
        // tests.
        run("join Op", "op Op", "pos Op 300 64 300", "Op: /setwarp market", "Op: /setspawn main");
    }

    /**
     * Joins the player with a balance of 100 and grants each node with the essentialsplus. prefix.
     */
    private static void player(String name, String... nodes) {
        joinWithBalance(name, 100); // a later /money set must not race the start balance
        for (String node : nodes) {
            run("perm " + name + " essentialsplus." + node);
        }
    }

    @Test
    void warmupWaitsAndMovingCancelsIt() throws Exception {
        player("Ada", "sethome", "home.self", "top.self");
        run("pos Ada 10 64 10", "Ada: /sethome base", "pos Ada 40 64 40");
        awaitTracked("Ada"); // the position poll has seen this move before the warmup starts
        // The warmup notice appears and no teleport happens yet. runUntil then waits until the
        // delayed teleport to base arrives.
        List<String> out = run("Ada: /home base");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Teleporting in 2s. Do not move!") && !any(out, "teleported"), out.toString());
        runUntil("[Ada] teleported to default 10.00 64.00 10.00");

        awaitTracked("Ada");
        // The second /home while one is pending is refused. Moving to 50 64 50 cancels the first,
        // and afterwards the manager holds no active warmup for Ada.
        out = runUntil("Teleport cancelled because you moved.", "Ada: /home base", "Ada: /home base", "pos Ada 50 64 50");
        assertTrue(any(out, "[Ada] [EssentialsPlus] You already have a teleport pending."), out.toString());
        assertFalse(CommandInterceptionManager.hasAnyActiveWarmup(Host.uuidOf("Ada")));

        // /top allows movement, so moving to 60 64 60 does not cancel it. The teleport still
        // targets the column at 50, where /top was issued.
        out = runUntil("[Ada] teleported to default 50.50 64.00 50.50", "Ada: /top", "pos Ada 60 64 60");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Teleporting in 1s."), out.toString());
        assertFalse(any(out, "cancelled"), out.toString());

        // reduce.warmup.infinite removes the home warmup, so the teleport happens at once without
        // a notice.
        out = run("perm Ada essentialsplus.home.reduce.warmup.infinite", "Ada: /home base");
        assertFalse(any(out, "Teleporting in"), out.toString());
        assertTrue(any(out, "[Ada] teleported to default 10.00 64.00 10.00"), out.toString());
    }

    @Test
    void cooldownRefusesASecondUse() {
        player("Bea", "spawn.self", "jumpto");
        // Only the first /spawn teleports. The remaining time may be shown as 59s or 1m depending
        // on how much time has passed, so either message is accepted.
        List<String> out = run("pos Bea 500 64 500", "Bea: /spawn", "pos Bea 500 64 500", "Bea: /spawn");
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Bea] teleported")).count(), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] You must wait 59s before teleporting again.")
            || any(out, "[Bea] [EssentialsPlus] You must wait 1m before teleporting again."), out.toString());

        // Bea looks down so /jumpto finds a block. The second /jumpto is refused, with its own
        // cooldown wording.
        out = run("look Bea 0 -0.5", "Bea: /jumpto", "Bea: /jumpto");
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Bea] teleported")).count(), out.toString());
        assertTrue(any(out, "before using this command again."), out.toString());

        // Cal joins the Quick group before the helper joins him, and its reduce.cooldown.1m
        // removes the whole 1m spawn cooldown, so both /spawn commands teleport.
        run("group Cal Quick", "groupperm Quick essentialsplus.spawn.reduce.cooldown.1m");
        player("Cal", "spawn.self");
        out = run("pos Cal 500 64 500", "Cal: /spawn", "pos Cal 500 64 500", "Cal: /spawn");
        assertEquals(2, out.stream().filter(l -> l.startsWith("[Cal] teleported")).count(), out.toString());
    }

    @Test
    void priceIsChargedBeforeTheTeleport() {
        player("Dan", "warp.self", "warp.market", "tpa", "tpahere");
        player("Eva", "tpaaccept");
        // runUntil waits for the confirmation so the balance is 40 before any warp.
        runUntil("[Dan] [EssentialsPlus] Your balance was set to 40.00$.", "/money set Dan 40");
        // The first warp costs 25 and leaves 15. The second needs 25, which is 10 more than Dan
        // has, so it is refused without teleporting.
        List<String> out = run("Dan: /warp market", "Dan: /warp market");
        assertTrue(any(out, "[Dan] [EssentialsPlus] This teleport cost you 25.00$."), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] You cannot afford this teleport. You need 10.00$ more."), out.toString());
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Dan] teleported")).count(), out.toString());
        assertEquals(15.0, balance("Dan"), 0.001);

        double eva = balance("Eva");
        // The /tpa price of 10 is charged to Dan, the sender, who drops from 15 to 5, while Eva's
        // balance is unchanged.
        out = run("Dan: /tpa Eva", "Eva: /tpaaccept");
        assertTrue(any(out, "[Dan] [EssentialsPlus] This teleport cost you 10.00$."), out.toString());
        assertEquals(5.0, balance("Dan"), 0.001);
        assertEquals(eva, balance("Eva"), 0.001);
        // A second /tpa hits its cooldown, but /tpahere has no rule, so Eva still gets that
        // request.
        out = run("Dan: /tpa Eva", "Dan: /tpahere Eva");
        assertTrue(any(out, "[Dan] [EssentialsPlus] You must wait"), out.toString());
        assertTrue(any(out, "[Eva] [EssentialsPlus] Dan asked you to teleport to them."), out.toString());

        // reduce.price.5 takes 5 off the 25 warp price, so Fay pays 20 and is left with 0.
        run("group Fay Traders", "groupperm Traders essentialsplus.warp.reduce.price.5");
        player("Fay", "warp.self", "warp.market");
        runUntil("[Fay] [EssentialsPlus] Your balance was set to 20.00$.", "/money set Fay 20");
        out = run("Fay: /warp market");
        assertTrue(any(out, "[Fay] [EssentialsPlus] This teleport cost you 20.00$."), out.toString());
        assertEquals(0.0, balance("Fay"), 0.001);
    }
}
