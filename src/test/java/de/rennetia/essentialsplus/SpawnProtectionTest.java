/*
 * Checks spawn protection: breaking, placing and damage near spawn are refused, players away from
 * spawn and bypass holders are not held back, and the config changes the radius and the pvp
 * setting. The tests run in a fixed order because the second one rewrites config.json and
 * restarts, which would change what the first one sees.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;

/** Spawn protection: block break, place and damage and player damage near spawn refused; the bypass permission; its config. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpawnProtectionTest extends ServerTest {

    @Test
    @Order(1)
    void nearSpawnRefusedAwayAllowedBypassExempt() {
        // Gil has no permissions and stands at spawn, so every action at 3, 63, 3 falls inside the
        // default radius.
        List<String> out = run("join Gil", "break Gil 3 63 3", "place Gil 3 64 3", "damage Gil 5");
        assertTrue(any(out, "[Gil] [EssentialsPlus] This area is protected (spawn)."), out.toString());
        assertTrue(any(out, "[Gil] break refused"), out.toString());
        assertTrue(any(out, "[Gil] place refused"), out.toString());
        assertTrue(any(out, "[Gil] [EssentialsPlus] PvP is disabled here (spawn)."), out.toString());
        assertTrue(any(out, "[Gil] no damage taken"), out.toString());

        // radius 16 around 0.5 64 0.5: 16 blocks out is inside, 17 is not
        out = run("break Gil 16 63 0", "break Gil 17 63 0", "pos Gil 200 64 200", "place Gil 201 64 200", "damage Gil 5");
        assertTrue(any(out, "[Gil] break refused"), out.toString());
        assertTrue(any(out, "[Gil] broke Rock_Stone at 17 63 0"), out.toString());
        assertTrue(any(out, "[Gil] placed Rock_Stone at 201 64 200"), out.toString());
        assertTrue(any(out, "[Gil] took 5.0 damage, health 95.0"), out.toString());

        // Hal has only the bypass permission, which lets every action pass with no protection
        // message.
        out = run("join Hal", "perm Hal essentialsplus.protection.bypass", "break Hal 2 63 2", "place Hal 2 64 2", "damage Hal 4",
            "quit Gil", "quit Hal");
        assertTrue(any(out, "[Hal] broke Rock_Stone at 2 63 2"), out.toString());
        assertTrue(any(out, "[Hal] placed Rock_Stone at 2 64 2"), out.toString());
        assertTrue(any(out, "[Hal] took 4.0 damage, health 96.0"), out.toString());
        assertFalse(any(out, "[Hal] [EssentialsPlus]"), out.toString());
    }

    @Test
    @Order(2) // changes the config
    void radiusAndPvpFromTheConfig() throws Exception {
        // With radius 5, the block at 3, 63, 3 is still protected while 6, 63, 0 is not; with pvp
        // false, damage near spawn is no longer refused.
        editConfig(config -> {
            JsonObject spawn = config.getAsJsonObject("protections").getAsJsonObject("spawn");
            spawn.addProperty("radius", 5);
            spawn.addProperty("pvp", false);
        });
        // The restart makes the plug-in read the edited config.
        restart();

        List<String> out = run("join Ivy", "break Ivy 3 63 3", "break Ivy 6 63 0", "damage Ivy 5", "quit Ivy");
        assertTrue(any(out, "[Ivy] break refused"), out.toString());
        assertTrue(any(out, "[Ivy] broke Rock_Stone at 6 63 0"), out.toString());
        assertTrue(any(out, "[Ivy] took 5.0 damage, health 95.0"), out.toString());

        // protections.enabled false switches protection off, so even a block right at spawn can be
        // broken.
        editConfig(config -> config.getAsJsonObject("protections").addProperty("enabled", false));
        restart();
        out = run("join Jon", "break Jon 1 63 1", "quit Jon");
        assertTrue(any(out, "[Jon] broke Rock_Stone at 1 63 1"), out.toString());
    }
}
