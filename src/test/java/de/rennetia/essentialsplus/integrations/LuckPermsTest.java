/*
 * Runs with LuckPerms and checks how its groups carry into EssentialsPlus. The first test expects
 * groups to be copied into groupSystem.groups in config.json, with their weights as priorities,
 * both on start and on /ess reload, and also into chat.groups. The second test expects chat
 * prefixes, group spawns and home limits to follow a user's LuckPerms groups, including a parent
 * group's permission. priorities() reads the synced priorities back from config.json.
 */
package de.rennetia.essentialsplus.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennetia.essentialsplus.ServerTest;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

@ServerTest.StartWith("luckperms")
class LuckPermsTest extends ServerTest {

    @Test
    void groupsSyncOnStartAndOnReload() throws Exception {
        // vip is created with weight 10 before the restart, so the start-up sync is what must
        // bring it into config.json.
        run("lp creategroup vip 10");
        restart();
        assertEquals(10, priorities().get("vip"));
        // ghost gets no weight; after the reload, the test expects priority 1 for it and 0 for
        // Default.
        run("lp creategroup staff 50", "lp creategroup ghost");
        assertTrue(any(run("/ess reload"), "Groups synchronized with LuckPerms."));
        Map<String, Integer> priorities = priorities();
        assertEquals(50, priorities.get("staff"));
        assertEquals(1, priorities.get("ghost"));
        assertEquals(0, priorities.get("Default"));
        // staff must also appear as a key under chat.groups after the reload.
        assertTrue(JsonParser.parseString(Files.readString(dataFile("config.json"))).getAsJsonObject().getAsJsonObject("chat").getAsJsonObject("groups").has("staff"));
    }

    @Test
    void chatGroupSpawnsAndHomeLimitsComeFromItsGroups() throws Exception {
        // gold (weight 20) holds limit.2, and mod (weight 40) has gold as its parent. Gil is in
        // gold; Mona is in mod and has limit.4 explicitly set false. The reload syncs these groups
        // into config.json, which lets editConfig find them.
        run("lp creategroup gold 20", "lp creategroup mod 40", "lp group mod parent gold",
            "lp group gold perm essentialsplus.sethome.limit.2", "lp user Mona perm essentialsplus.sethome.limit.4 false",
            "lp user Gil parent gold", "lp user Mona parent mod", "/ess reload");
        // Prefixes are set only on the synced gold and mod entries; the second reload below
        // applies them.
        editConfig(c -> {
            c.getAsJsonObject("homes").addProperty("limitsEnabled", true);
            for (JsonElement group : c.getAsJsonObject("groupSystem").getAsJsonArray("groups")) {
                String name = group.getAsJsonObject().get("name").getAsString();
                if (name.equals("gold") || name.equals("mod")) {
                    group.getAsJsonObject().addProperty("prefix", "[" + name + "] ");
                }
            }
        });
        run("/ess reload", "join Ada", "op Ada", "join Gil", "join Mona");
        for (String player : List.of("Gil", "Mona")) {
            run("perm " + player + " essentialsplus.sethome", "perm " + player + " essentialsplus.spawn.self");
        }
        List<String> out = run("Ada: hey", "Gil: hi", "Mona: yo");
        assertTrue(any(out, "[Gil] Ada: hey"), out.toString());
        assertTrue(any(out, "[Ada] [gold] Gil: hi"), out.toString());
        // Mona shows mod's prefix, not the prefix of its parent gold.
        assertTrue(any(out, "[Ada] [mod] Mona: yo"), out.toString());

        // Only gold gets a spawn, at 120 64 120. Gil moves to 30 64 30 first, so the teleport is
        // visible.
        run("pos Ada 120 64 120", "Ada: /setspawn group gold", "pos Gil 30 64 30");
        out = runUntil("teleported", "Gil: /spawn");
        assertTrue(any(out, "[Gil] teleported to default 120.00 64.00 120.00"), out.toString());

        out = run("Gil: /sethome a", "Gil: /sethome b", "Gil: /sethome c", "Mona: /sethome a", "Mona: /sethome b", "Mona: /sethome c");
        assertTrue(any(out, "[Gil] [EssentialsPlus] Home b set."), out.toString());
        assertTrue(any(out, "[Gil] [EssentialsPlus] You have reached your limit of 2 homes."), out.toString());
        assertTrue(any(out, "[Mona] [EssentialsPlus] Home b set."), out.toString());
        // Mona's own limit.4 node is false, so her cap of 2 comes from gold through mod's parent
        // link.
        assertTrue(any(out, "[Mona] [EssentialsPlus] You have reached your limit of 2 homes."), out.toString());
    }

    /**
     * Builds a map from group name to priority out of groupSystem.groups in the current
     * config.json. Each call reads the file again, so it reflects the most recent restart or
     * reload.
     */
    private static Map<String, Integer> priorities() throws Exception {
        Map<String, Integer> priorities = new HashMap<>();
        for (JsonElement group : JsonParser.parseString(Files.readString(dataFile("config.json"))).getAsJsonObject().getAsJsonObject("groupSystem").getAsJsonArray("groups")) {
            JsonObject g = group.getAsJsonObject();
            priorities.put(g.get("name").getAsString(), g.get("priority").getAsInt());
        }
        return priorities;
    }
}
