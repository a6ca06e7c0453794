/*
 * Checks teleport requests between scripted players. The players helper joins each player with the
 * five request permissions. The tests cover /tpa and /tpahere moving the right player, deny, a
 * newer request replacing an older one, /tpahereall, and one-minute expiry. Expiry is tested by
 * reaching into the pending TPARequest from the manager through reflection. The last test covers
 * the refusals while players are ignored and the silent ignore mode.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.ServerTest;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPARequest;
import standin.Host;

/** /tpa, /tpahere, /tpahereall, /tpaaccept, /tpadeny: requests, expiry and ignore. */
class TpaTest extends ServerTest {

    private static void players(String... names) {
        for (String name : names) {
            run("join " + name);
            for (String node : new String[] {"tpa", "tpahere", "tpahereall", "tpaaccept", "tpadeny"}) {
                run("perm " + name + " essentialsplus." + node);
            }
        }
    }

    @Test
    void tpaAndTpahereMoveTheRightPlayer() {
        players("Anna", "Ben");
        run("pos Anna 300 64 300", "pos Ben 500 64 500");
        // On accept, /tpa moves the sender Anna to the target Ben at 500 64 500.
        List<String> out = run("Anna: /tpa Ben", "Ben: /tpaaccept");
        assertTrue(any(out, "[Ben] [EssentialsPlus] Anna sent you a teleport request."), out.toString());
        assertTrue(any(out, "[Anna] teleported to default 500.00 64.00 500.00"), out.toString());

        run("pos Anna 300 64 300");
        // /tpahere goes the other way: Ben moves to Anna at 300 64 300.
        out = run("Anna: /tpahere Ben", "Ben: /tpaaccept");
        assertTrue(any(out, "[Ben] [EssentialsPlus] Anna asked you to teleport to them."), out.toString());
        assertTrue(any(out, "[Ben] teleported to default 300.00 64.00 300.00"), out.toString());

        // The earlier accept used up the request, so a second accept finds none. Requests to an
        // unknown player or to oneself are refused.
        out = run("Ben: /tpaaccept", "Anna: /tpa Nobody", "Anna: /tpa Anna");
        assertTrue(any(out, "[Ben] [EssentialsPlus] You have no pending teleport requests."), out.toString());
        assertTrue(any(out, "[Anna] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Anna] [EssentialsPlus] You cannot send a teleport request to yourself."), out.toString());
    }

    @Test
    void denyAndTheLatestRequestWins() {
        players("Cleo", "Dan", "Eve");
        // The deny tells Cleo and clears the request, so Dan's following accept finds none.
        List<String> out = run("Cleo: /tpa Dan", "Dan: /tpadeny", "Dan: /tpaaccept");
        assertTrue(any(out, "[Cleo] [EssentialsPlus] Dan denied your teleport request."), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] You have no pending teleport requests."), out.toString());

        run("pos Cleo 300 64 300", "pos Eve 700 64 700");
        // Eve's request replaces Cleo's, so only Eve is moved and the second accept finds nothing
        // pending.
        out = run("Cleo: /tpa Dan", "Eve: /tpa Dan", "Dan: /tpaaccept", "Dan: /tpaaccept");
        assertTrue(any(out, "[Eve] teleported to default"), out.toString());
        assertFalse(any(out, "[Cleo] teleported"), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] You have no pending teleport requests."), out.toString());
    }

    @Test
    void tpahereallAsksEveryoneToCome() {
        players("Finn", "Gia", "Hal");
        run("pos Finn 300 64 300");
        // Every other online player gets the request and answers it on their own: Gia accepts and
        // is moved, while Hal denies and stays.
        List<String> out = run("Finn: /tpahereall", "Gia: /tpaaccept", "Hal: /tpadeny");
        assertTrue(any(out, "[Finn] [EssentialsPlus] Teleport request sent to all players."), out.toString());
        assertTrue(any(out, "[Hal] [EssentialsPlus] Finn asked you to teleport to them."), out.toString());
        assertTrue(any(out, "[Gia] teleported to default 300.00 64.00 300.00"), out.toString());
        assertFalse(any(out, "[Hal] teleported"), out.toString());
    }

    @Test
    void requestExpiresAfterAMinute() throws Exception {
        players("Ida", "Jon");
        run("Ida: /tpa Jon");
        // The private timestamp is set 61 seconds into the past, just beyond a one-minute
        // lifetime, so Jon's accept no longer sees the request.
        TPARequest request = EssentialsPlus.getTpaManager().getRequest(Host.uuidOf("Jon"));
        Field timestamp = TPARequest.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        timestamp.setLong(request, System.currentTimeMillis() - 61_000);
        List<String> out = run("Jon: /tpaaccept");
        assertTrue(any(out, "[Jon] [EssentialsPlus] You have no pending teleport requests."), out.toString());
    }

    @Test
    void ignoredPlayersCannotSendRequests() {
        players("Kim", "Leo");
        // Leo gets the ignore permissions, including the silent mode used later.
        run("perm Leo essentialsplus.ignore.self", "perm Leo essentialsplus.ignore", "perm Leo essentialsplus.ignore.silentmode");
        // Kim's requests to Leo are refused because Leo ignores him. Leo cannot send Kim a request
        // while ignoring him, and nothing reaches Leo's queue.
        List<String> out = run("Leo: /ignore Kim", "Kim: /tpa Leo", "Kim: /tpahere Leo", "Leo: /tpa Kim", "Leo: /tpaaccept");
        assertTrue(any(out, "[Kim] [EssentialsPlus] You cannot send teleport requests to Leo: they are ignoring you."), out.toString());
        assertTrue(any(out, "[Leo] [EssentialsPlus] You are ignoring Kim. Unignore them first."), out.toString());
        assertTrue(any(out, "[Leo] [EssentialsPlus] You have no pending teleport requests."), out.toString());

        // With the silent ignore, Kim is told his request was sent, but Leo gets no notice and has
        // nothing pending.
        out = run("Leo: /ignore remove Kim", "Leo: /ignore Kim --silent true", "Kim: /tpa Leo", "Leo: /tpaaccept");
        assertTrue(any(out, "[Kim] [EssentialsPlus] Teleport request sent to Leo."), out.toString());
        assertFalse(any(out, "[Leo] [EssentialsPlus] Kim sent you"), out.toString());
        assertTrue(any(out, "[Leo] [EssentialsPlus] You have no pending teleport requests."), out.toString());
    }
}
