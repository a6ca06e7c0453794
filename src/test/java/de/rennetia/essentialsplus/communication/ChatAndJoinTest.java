/*
 * Sets up one shared configuration, then checks chat and join behaviour against it. configure
 * builds a starter kit from Admin's bread, records a first-join spawn at 30 64 40, edits the
 * config and restarts the server, and every test in the class runs after that. The tests then
 * check chat routing, first-join actions, custom join and quit lines, the MOTD and the rules and
 * Discord commands from the recipients' output.
 */
package de.rennetia.essentialsplus.communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennetia.essentialsplus.ServerTest;

/** Chat format, mute and ignore in chat; join, quit and first-join actions from the config; MOTD, /rules, /discord. */
class ChatAndJoinTest extends ServerTest {

    @BeforeAll
    static void configure() throws Exception {
        // The starter kit is made from what Admin carries, five bread, with 1h as its extra
        // argument. setspawn firstjoin takes Admin's position at that moment.
        run("join Admin", "op Admin", "give Admin Food_Bread 5", "Admin: /kitcreate starter 1h",
            "pos Admin 30 64 40", "Admin: /setspawn firstjoin");
        editConfig(config -> {
            JsonObject firstJoin = config.getAsJsonObject("firstJoin");
            // With broadcastToAll set to false, the welcome line stays private to the new player,
            // as the first-join test checks.
            firstJoin.addProperty("broadcastToAll", false);
            firstJoin.add("kits", array("starter"));
            firstJoin.add("runAsServer", array("/broadcast welcome {player}"));
            // runAsPlayer runs /discord as the new player, who lacks the permission, so the
            // expected result is a refusal.
            firstJoin.add("runAsPlayer", array("/discord"));
            JsonObject joinAndQuit = config.getAsJsonObject("joinAndQuit");
            joinAndQuit.addProperty("joinMessage", "<green>Hello {player} in {world}</green>");
            joinAndQuit.addProperty("quitMessage", "<red>Bye {player}</red>");
            // {player} and {world} are filled in on each join. The two MOTD lines are sent
            // together as one message, separated by a newline.
            config.getAsJsonObject("motd").add("messages", array("MOTD one {player}", "MOTD two"));
        });
        restart();
    }

    /**
     * Builds a Gson array from the given strings in order. Passing no strings gives an empty
     * array.
     */
    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    @Test
    void chatUsesGroupFormatAndSkipsMutedAndIgnoringPlayers() {
        // Ann is op and gets the [Admin] group prefix. Ben gets the permission that /ignore needs.
        run("join Ann", "op Ann", "join Ben", "join Cid", "perm Ben essentialsplus.ignore.self");
        List<String> out = run("Ann: hello all", "Ben: hi there");
        assertTrue(any(out, "[Cid] [Admin] Ann: hello all"), out.toString());
        assertTrue(any(out, "[Cid] Ben: hi there"), out.toString());

        run("Ben: /ignore Cid");
        out = run("Cid: can you read me");
        assertTrue(any(out, "[Ann] Cid: can you read me"), out.toString());
        // Ben ignores Cid, so only Ben misses Cid's line.
        assertFalse(any(out, "[Ben] Cid: can you read me"), out.toString());

        run("Ann: /mute Cid 1m");
        out = run("Cid: still here");
        // A muted player gets a notice instead, and nobody sees the text.
        assertTrue(any(out, "[Cid] [EssentialsPlus] You are muted for"), out.toString());
        assertFalse(any(out, "Cid: still here"), out.toString());
    }

    @Test
    void firstJoinRunsTheConfiguredActions() {
        run("join Dee");
        // inv lists Newbie's items, so the kit shows up in hotbar slot 0.
        List<String> out = run("join Newbie", "inv Newbie");
        assertTrue(any(out, "[Newbie] Welcome Newbie to the server for the first time!"), out.toString());
        assertFalse(any(out, "[Dee] Welcome Newbie"), out.toString());
        assertTrue(any(out, "[Dee] [Broadcast] welcome Newbie"), out.toString());
        assertTrue(any(out, "[Newbie] You do not have permission"), out.toString());
        assertTrue(any(out, "[Newbie] teleported to default 30.00 64.00 40.00"), out.toString());
        assertTrue(any(out, "hotbar[0]=Food_Breadx5"), out.toString());

        // On a second join, none of the first-join actions run again.
        out = run("quit Newbie", "join Newbie");
        assertFalse(any(out, "first time"), out.toString());
        assertFalse(any(out, "teleported to default 30.00"), out.toString());
    }

    @Test
    void joinAndQuitMessagesReplaceTheDefaultsAndMotdIsShown() {
        run("join Eve");
        List<String> out = run("join Fay", "quit Fay");
        assertTrue(any(out, "[Eve] Hello Fay in default"), out.toString());
        assertTrue(any(out, "[Eve] Bye Fay"), out.toString());
        // The custom lines replace the default join and quit text. Without the permission, Fay
        // gets no MOTD.
        assertFalse(any(out, "joined the world") || any(out, "left the world"), out.toString());
        assertFalse(any(out, "MOTD one"), out.toString());

        out = run("perm Fay essentialsplus.motd", "join Fay", "Fay: /motd");
        // With the permission, the MOTD arrives once on join and once from /motd.
        assertTrue(out.stream().filter(l -> l.equals("[Fay] MOTD one Fay\nMOTD two")).count() == 2, out.toString());
        out = run("Eve: /motd");
        assertTrue(any(out, "[Eve] You do not have permission"), out.toString());
    }

    @Test
    void rulesAndDiscordNeedTheirPermissions() {
        run("join Gil");
        List<String> out = run("Gil: /rules", "Gil: /discord");
        // Both commands are refused until the permissions are given.
        assertTrue(out.stream().filter(l -> l.contains("You do not have permission")).count() == 2, out.toString());
        out = run("perm Gil essentialsplus.rules", "perm Gil essentialsplus.discord", "Gil: /rules", "Gil: /discord");
        assertTrue(any(out, "[Gil] [EssentialsPlus] Server rules:"), out.toString());
        assertTrue(any(out, "[Gil] 1. Be respectful to all players."), out.toString());
        assertTrue(any(out, "[Gil] 5. Follow the instructions of the staff team."), out.toString());
        assertTrue(any(out, "[Gil] [EssentialsPlus] Join our Discord: https://discord.gg/exampleinvite"), out.toString());
    }
}
