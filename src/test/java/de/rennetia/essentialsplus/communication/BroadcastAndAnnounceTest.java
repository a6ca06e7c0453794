/*
 * Tests for admin chat, broadcast, chat clearing and announcements, run through ServerTest's
 * scripted commands and checked against collected output lines, each tagged with its recipient in
 * brackets. A command with a player-name prefix runs as that player, and one without a prefix runs
 * from the console. Each test joins players and grants op or single permissions before it runs
 * commands. The scheduler test edits announcements.json between reloads and relies on entries
 * already in that file, such as the congratulations, event_reminder, daily_bonus and
 * vip_announcement announcements.
 */
package de.rennetia.essentialsplus.communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennetia.essentialsplus.ServerTest;

/** /adminchat, /broadcast, /clearchat, /announce and its subs, and the announcement scheduler. */
class BroadcastAndAnnounceTest extends ServerTest {

    @Test
    void adminChatReachesOnlyHoldersOfThePermission() {
        // Ada is op, Cid holds only the admin chat permission and Bob holds none, so Bob is the
        // one who must be refused.
        run("join Ada", "join Bob", "join Cid", "op Ada", "perm Cid essentialsplus.adminchat");
        // /a is an alias of /adminchat, and Ada's /adminchat with no message must produce the
        // usage line.
        List<String> out = run("Cid: /a staff meeting at noon", "/adminchat from the console", "Bob: /adminchat let me in", "Ada: /adminchat");
        assertTrue(any(out, "[Ada] [AdminChat] Cid: staff meeting at noon"), out.toString());
        assertTrue(any(out, "[console] [AdminChat] Cid: staff meeting at noon"), out.toString());
        // Messages from the console carry the sender name Console.
        assertTrue(any(out, "[Cid] [AdminChat] Console: from the console"), out.toString());
        assertFalse(any(out, "[Bob] [AdminChat]"), out.toString());
        assertTrue(any(out, "[Bob] You do not have permission"), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Usage: /adminchat [message]"), out.toString());
    }

    @Test
    void broadcastAndClearChat() {
        run("join Dan", "join Eve", "op Dan");
        // The <red> tags are absent from the expected broadcast, so the message is parsed as
        // markup rather than shown as raw text.
        List<String> out = run("Dan: /broadcast <red>Server</red> restart in 5 minutes", "/bc from the console", "Dan: /broadcast");
        assertTrue(any(out, "[Eve] [Broadcast] Server restart in 5 minutes"), out.toString());
        assertTrue(any(out, "[Eve] [Broadcast] from the console"), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] Usage: /broadcast [message]"), out.toString());

        // With no argument /clearchat clears the chat of everyone, /cc is an alias, Nobody is not
        // online and Eve lacks the permission.
        out = run("Dan: /clearchat", "Dan: /clearchat Eve", "/cc Eve", "Dan: /clearchat Nobody", "Eve: /clearchat");
        // The clearing shows up as a single message of 41 newlines, which pushes older lines out
        // of view.
        assertTrue(any(out, "[Eve] " + "\n".repeat(41)), out.toString());
        assertTrue(any(out, "[Eve] [EssentialsPlus] The chat was cleared by Dan."), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] Cleared the chat of Eve."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Cleared the chat of Eve."), out.toString());
        // Exactly two such lines are expected, one from Dan's targeted clear and one from the
        // console's, because the global clear instead tells Eve who cleared it.
        assertTrue(out.stream().filter(l -> l.equals("[Eve] [EssentialsPlus] Your chat has been cleared.")).count() == 2, out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Eve] You do not have permission"), out.toString());
    }

    @Test
    void announceAddSendListRemove() {
        run("join Fay", "join Gus", "op Fay");
        // The second add reuses the name promo and must be rejected, and an add with a name but no
        // message must produce the usage line.
        List<String> out = run("Fay: /announce", "Fay: /announce add promo Vote for the server today", "Fay: /announce add promo again",
            "Fay: /announce add lonely");
        assertTrue(any(out, "[Fay] [EssentialsPlus] Usage: /announce send|add|remove|list|reload|toggle"), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Announcement promo created."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] An announcement named promo already exists."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Usage: /announce add <name> <message>"), out.toString());

        // --player limits delivery to one player, so Fay, the sender, must not receive the text.
        out = run("Fay: /announce send promo --player Gus", "Fay: /announce send promo --player Nobody", "Fay: /announce send nosuch");
        assertTrue(any(out, "[Gus] Vote for the server today"), out.toString());
        assertFalse(any(out, "[Fay] Vote for the server today"), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Announcement promo sent to Gus."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Announcement nosuch was not found."), out.toString());
        // Gus holds the base permission and send.all but no per-player send permission, so the
        // --player form is refused while sending to everyone succeeds.
        out = run("perm Gus essentialsplus.announce", "perm Gus essentialsplus.announce.send.all", "Gus: /announce send promo --player Fay",
            "Gus: /announce send event_reminder");
        assertTrue(any(out, "[Gus] [EssentialsPlus] You do not have permission to do that."), out.toString());
        assertTrue(any(out, "[Gus] [EssentialsPlus] Announcement event_reminder sent to all players."), out.toString());
        assertFalse(any(out, "[Fay] Vote for the server today"), out.toString());

        // The second remove of the same name must report that it was not found.
        out = run("Fay: /announce remove daily_bonus", "Fay: /announce remove daily_bonus", "Fay: /announce list");
        assertTrue(any(out, "[Fay] [EssentialsPlus] Announcement daily_bonus removed."), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Announcement daily_bonus was not found."), out.toString());
        // Each list entry shows its state, its type in parentheses and, when one is set, the
        // required permission in brackets.
        assertTrue(any(out, "[Fay] Active promo (chat)"), out.toString());
        assertTrue(any(out, "[Fay] Inactive vip_announcement (notify) [essentialsplus.announcement.see.vip]"), out.toString());
        assertFalse(any(out, "daily_bonus ("), out.toString());
    }

    @Test
    void schedulerSendsAtTheIntervalOfTheFileAndToggleStopsIt() throws Exception {
        run("join Hal", "op Hal");
        // The interval is rewritten to 1s so the scheduler fires within the test, and the file is
        // written back as compact JSON.
        Path file = dataFile("announcements.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        json.addProperty("interval", "1s");
        Files.writeString(file, json.toString());

        List<String> out = runUntil("[Hal] [Info] Congratulations on installing EssentialsPlus!", "Hal: /announce reload");
        assertTrue(any(out, "[Hal] [EssentialsPlus] Announcements reloaded."), out.toString());

        out = run("Hal: /announce toggle");
        assertTrue(any(out, "[Hal] [EssentialsPlus] Announcements disabled."), out.toString());
        // The wait of 1.5 seconds is longer than the 1s interval, so any announcement here would
        // show that the toggle had not stopped the scheduler.
        out = run("wait 1.5");
        assertFalse(any(out, "[Hal] [Info]"), out.toString());

        out = runUntil("[Hal] [Info] Congratulations", "Hal: /announce toggle");
        assertTrue(any(out, "[Hal] [EssentialsPlus] Announcements enabled."), out.toString());

        // after the first of two is sent and removed (with promo, if another test made it), the order goes on with the rest
        run("Hal: /announce add tip Drink water");
        runUntil("[Hal] [Info] Congratulations", "Hal: /announce reload");
        run("Hal: /announce remove congratulations", "Hal: /announce remove promo");
        // Once congratulations and promo are removed, tip is the next announcement to be sent.
        runUntil("[Hal] Drink water");

        // a reload of a file with a trailing comma in its list fails and the running announcements go on
        Files.writeString(file, Files.readString(file).replaceFirst("\\}(\\s*\\]\\s*\\}\\s*)$", "},$1"));
        out = runUntil("[Hal] Drink water", "Hal: /announce reload");
        assertTrue(any(out, "[Hal] [EssentialsPlus] Failed to reload the announcements."), out.toString());
        run("Hal: /announce toggle");
        // The toggle writes its state back into the file, replacing the broken content that was
        // left there.
        assertTrue(Files.readString(file).contains("\"enabled\": false"));
    }
}
