/*
 * Runs kicks, temporary bans and IP bans on the test server and checks the replies, the disconnect
 * texts, who is still online, and the plugin's user and IP-ban state. Bans are also checked at
 * join time: a banned join is disconnected with the time left or the stored reason, and after
 * unbanning the same join succeeds. The kick-all count is worked out from the server's online
 * players instead of being fixed.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import standin.Host;

/** /kick, /kick all, /tempban, /untempban, /ipban, /unipban and the joins they refuse. */
class ModerationTest extends ServerTest {

    /**
     * True while the universe still lists the player's UUID as connected.
     */
    private static boolean online(String name) {
        return Universe.get().getPlayer(Host.uuidOf(name)) != null;
    }

    /**
     * Kicks with a quoted reason, and checks that a holder of the bypass node cannot be kicked but
     * is told of kicks.
     */
    @Test
    void kickWithReasonSparesBypassHolders() {
        run("join Kim", "join Lou", "join Max", "op Kim", "perm Max essentialsplus.kick.bypass");
        List<String> out = run("Kim: /kick Lou --reason \"being rude\"");
        assertTrue(any(out, "[Kim] [EssentialsPlus] Lou has been kicked."), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] Lou was kicked by Kim. Reason: being rude"), out.toString());
        // The disconnect text puts the reason and the kicker on separate lines.
        assertTrue(any(out, "[Lou] disconnected: You have been kicked from the server.\nReason: being rude\nKicked by: Kim"), out.toString());
        assertFalse(online("Lou"));

        out = run("Kim: /kick Max", "Kim: /kick Nobody");
        assertTrue(any(out, "[Kim] [EssentialsPlus] Max cannot be kicked."), out.toString());
        assertTrue(any(out, "[Kim] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(online("Max"));
    }

    @Test
    void kickAllCountsTheKickedAndSparesSenderAndBypass() {
        run("join Amy", "join Ben", "join Cal", "join Deb", "op Amy", "perm Deb essentialsplus.kick.bypass");
        // Expects every online player without the bypass node to be kicked, counted on the server
        // itself so it matches whoever is online right now; the checks below also show the sender
        // staying online.
        long expected = Universe.get().getPlayers().stream().map(PlayerRef::getUuid)
            .filter(uuid -> !PermissionsModule.get().hasPermission(uuid, "essentialsplus.kick.bypass")).count();
        List<String> out = run("Amy: /kick all --reason restart");
        assertTrue(any(out, "[Amy] [EssentialsPlus] Kicked " + expected + " player(s)."), out.toString());
        assertTrue(any(out, "[Deb] [EssentialsPlus] " + expected + " player(s) were kicked by Amy. Reason: restart"), out.toString());
        assertTrue(any(out, "[Ben] disconnected: You have been kicked from the server.\nReason: restart"), out.toString());
        assertFalse(online("Ben") || online("Cal"));
        assertTrue(online("Amy") && online("Deb"));

        // The console kicks one world: the count of 1 shows that only the rejoined player goes,
        // the missing reason and kicker read as No reason specified and Console, and a world that
        // does not exist gets a not-found reply.
        out = run("join Ben", "/kick all --world default", "/kick all --world nether");
        assertTrue(any(out, "[console] [EssentialsPlus] Kicked 1 player(s) from world default."), out.toString());
        assertTrue(any(out, "[Ben] disconnected: You have been kicked from the server.\nReason: No reason specified\nKicked by: Console"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] World nether was not found."), out.toString());
    }

    @Test
    void tempBannedPlayerIsRefusedUntilUnbannedOrExpired() {
        run("join Eda", "join Fin", "op Eda");
        // a decimal amount is no time: it is refused, not read as its last digits (5h)
        List<String> out = run("Eda: /tempban Fin 1.5h");
        assertTrue(any(out, "[Eda] [EssentialsPlus] Invalid time format."), out.toString());
        assertTrue(online("Fin"));
        // The refused rejoin shows the time left rounded down: 59 minutes of the hour.
        out = run("Eda: /tempban Fin 1h --reason griefing", "join Fin");
        assertTrue(any(out, "[Eda] [EssentialsPlus] Fin has been banned for 1h."), out.toString());
        assertTrue(any(out, "[Fin] disconnected: You have been temporarily banned.\nReason: griefing\nDuration: 1h\nBanned by: Eda"), out.toString());
        assertTrue(any(out, "[Fin] disconnected: You are temporarily banned from this server.\nReason: griefing\nTime remaining: 59 minutes"), out.toString());
        assertFalse(online("Fin"));

        // A second ban on the same player is refused, a bad duration is refused, and unbanning
        // works once before reporting that the player is not banned.
        out = run("Eda: /tempban Fin 2h", "Eda: /tempban Eda soon", "/untempban Fin", "join Fin", "/untempban Fin");
        assertTrue(any(out, "[Eda] [EssentialsPlus] That player is already banned."), out.toString());
        assertTrue(any(out, "[Eda] [EssentialsPlus] Invalid time format."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Fin has been unbanned."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] That player is not banned."), out.toString());
        assertTrue(online("Fin"));

        // A 1s ban ends on its own: after 1100 ms, past the second, the join succeeds without an
        // unban.
        run("/tempban Fin 1s");
        assertFalse(online("Fin"));
        sleep(1100);
        run("join Fin");
        assertTrue(online("Fin"));
    }

    /**
     * Banning an offline player must leave their stored last-join time as it was.
     */
    @Test
    void banningAnOfflinePlayerKeepsTheirLastJoin() {
        run("join Gia", "quit Gia");
        long lastJoin = EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Gia")).getLastJoinTimestamp();
        // The 20 ms pause means a timestamp written during the ban would differ from the stored
        // last join.
        sleep(20);
        run("/tempban Gia 1d");
        assertTrue(EssentialsPlus.getUserManager().isTempBanned(Host.uuidOf("Gia")));
        assertEquals(lastJoin, EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Gia")).getLastJoinTimestamp());
    }

    @Test
    void ipBanRefusesEveryAccountOnTheAddressUntilUnbanned() throws Exception {
        // Two players join with set addresses; the second quits, so the ban on him must use the
        // address stored from that join.
        run("join Hal", "join Pia 10.9.0.1", "join Rex 10.9.0.2", "op Hal", "quit Rex");
        // The fourth account never joined before but shares the first banned address, so the ban
        // refuses it with that ban's reason.
        List<String> out = run("Hal: /ipban Pia --reason \"alt abuse\"", "Hal: /ipban Rex", "join Pia 10.9.0.1", "join Quin 10.9.0.1", "join Rex 10.9.0.2");
        assertTrue(any(out, "[Hal] [EssentialsPlus] Pia has been IP-banned (10.9.0.1)."), out.toString());
        assertTrue(any(out, "[Pia] disconnected: Your IP address has been permanently banned.\nReason: alt abuse\nBanned by: Hal"), out.toString());
        assertTrue(any(out, "[Hal] [EssentialsPlus] Rex has been IP-banned (10.9.0.2)."), out.toString());
        assertTrue(any(out, "[Quin] disconnected: Your IP address has been permanently banned from this server.\n\nReason: alt abuse"), out.toString());
        assertTrue(any(out, "[Rex] disconnected: Your IP address has been permanently banned from this server.\n\nReason: No reason specified"), out.toString());
        assertFalse(online("Pia") || online("Quin") || online("Rex"));
        assertTrue(Files.readString(dataFile("ipbans.json")).contains("\"10.9.0.2\""));

        // unipban takes either an address or a player name, and each form reports when nothing is
        // left to lift.
        out = run("Hal: /ipban Rex", "Hal: /ipban Nobody", "/unipban 10.9.0.1", "/unipban 10.9.0.1", "/unipban Rex", "/unipban Rex");
        assertTrue(any(out, "[Hal] [EssentialsPlus] The IP 10.9.0.2 is already banned."), out.toString());
        assertTrue(any(out, "[Hal] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] IP 10.9.0.1 of Pia has been unbanned."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] The IP 10.9.0.1 is not banned."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] IP 10.9.0.2 of Rex has been unbanned."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Rex is not IP-banned."), out.toString());
        // Once both bans are lifted, the ban file holds an empty JSON object.
        assertEquals("{}", Files.readString(dataFile("ipbans.json")).trim());

        run("join Quin 10.9.0.1", "join Rex 10.9.0.2");
        assertTrue(online("Quin") && online("Rex"));
        assertNull(EssentialsPlus.getIPBanManager().getBan("10.9.0.1"));
    }
}
