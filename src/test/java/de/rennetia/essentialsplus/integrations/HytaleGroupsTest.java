/*
 * Tests, without LuckPerms loaded, that the chat prefix, group spawns and numeric home limits come
 * from Hytale permission groups. The test gives the group Builders a home-limit node, turns on
 * home limits and inherited group spawns in the config, and reloads. It then checks chat lines,
 * spawn teleports for an operator and a Builders member, and the two-home cap.
 */
package de.rennetia.essentialsplus.integrations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import de.rennetia.essentialsplus.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Without LuckPerms: the chat group, group spawns and numeric permissions come from the Hytale permission groups. */
class HytaleGroupsTest extends ServerTest {

    @Test
    void chatGroupSpawnsAndHomeLimitsComeFromHytaleGroups() throws Exception {
        // The numeric suffix gives members of Builders a cap of 2 homes, which is checked at the
        // end of the test.
        run("groupperm Builders essentialsplus.sethome.limit.2");
        editConfig(c -> {
            c.getAsJsonObject("homes").addProperty("limitsEnabled", true);
            c.getAsJsonObject("spawn").addProperty("inheritedGroupSpawns", true);
        });
        List<String> out = run("/ess reload");
        // With no LuckPerms present, the reload output must not mention it.
        assertFalse(any(out, "LuckPerms"), out.toString());

        run("join Hal", "op Hal", "join Ina", "group Ina Builders", "perm Ina essentialsplus.sethome",
            "perm Ina essentialsplus.spawn.self");
        out = run("Hal: hi", "Ina: yo");
        // Hal, an operator, shows up with the [Admin] prefix, while Ina's message carries none.
        assertTrue(any(out, "[Ina] [Admin] Hal: hi"), out.toString());
        assertTrue(any(out, "[Hal] Ina: yo"), out.toString());

        // The OP spawn is at 80 64 80 and the Default spawn at 50 64 50. Hal then moves to 10 64
        // 10, so each teleport shows a real change of position.
        run("pos Hal 80 64 80", "Hal: /setspawn group OP", "pos Hal 50 64 50", "Hal: /setspawn group Default", "pos Hal 10 64 10");
        out = runUntil("teleported", "Hal: /spawn");
        assertTrue(any(out, "[Hal] teleported to default 80.00 64.00 80.00"), out.toString());
        out = runUntil("teleported", "Ina: /spawn");
        // Builders has no spawn of its own, yet Ina is expected at Default's 50 64 50, which is
        // the case that inherited group spawns enables.
        assertTrue(any(out, "[Ina] teleported to default 50.00 64.00 50.00"), out.toString());

        // a and b fit under the limit of 2, and c is refused.
        out = run("Ina: /sethome a", "Ina: /sethome b", "Ina: /sethome c");
        assertTrue(any(out, "[Ina] [EssentialsPlus] Home b set."), out.toString());
        assertTrue(any(out, "[Ina] [EssentialsPlus] You have reached your limit of 2 homes."), out.toString());
    }
}
