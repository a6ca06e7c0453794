/*
 * Drives the player-information commands through console lines and checks the printed lines. Each
 * test joins its own players and sets up ops, addresses, positions, quits or stored playtime. It
 * then runs commands as a named player or as the console. The local indexOf helper finds where a
 * line sits, so tests can check order and read the line right after it. The server lives for the
 * whole class, so every test uses player names no other test in the class uses.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** /ipinfo, /whois, /seen, /playtime (self, other, top), /list and /near. */
class PlayerInfoTest extends ServerTest {

    private static int indexOf(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void ipInfoListsAddressesNewestFirstWithSharingPlayers() {
        run("join Ada", "op Ada", "join Sam 10.1.0.1", "quit Sam");
        sleep(20);
        run("join Sam 10.1.0.2", "join Tia 10.1.0.1");
        List<String> out = run("Ada: /ipinfo Sam", "Ada: /ipinfo Nobody");
        assertTrue(any(out, "[Ada] [EssentialsPlus] IP history of Sam:"), out.toString());
        int newer = indexOf(out, "[Ada] [EssentialsPlus] 10.1.0.2 (last used ");
        int older = indexOf(out, "[Ada] [EssentialsPlus] 10.1.0.1 (last used ");
        assertTrue(newer >= 0 && newer < older, out.toString());
        // The line right after each address names the other players seen on it.
        assertTrue(out.get(newer + 1).contains("Used by no other known player."), out.toString());
        assertTrue(out.get(older + 1).contains("Also used by: Tia"), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Player Nobody was not found."), out.toString());
    }

    @Test
    void whoisShowsIdentityStateAddressAndLocation() {
        // Bo is the operator who asks; Uma gets a fixed address and position so the whois lines
        // can be matched exactly.
        run("join Uma 10.2.0.7", "join Bo", "op Bo", "pos Uma 120 64 -40");
        List<String> out = run("Bo: /whois Uma", "Bo: /whois Nobody");
        assertTrue(any(out, "[Bo] [EssentialsPlus] UUID: " + Host.uuidOf("Uma")), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Name: Uma"), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Nickname: none"), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Temporarily banned: No"), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Current IP: 10.2.0.7"), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Location: default (120, 64, -40)"), out.toString());
        assertTrue(any(out, "[Bo] [EssentialsPlus] Player Nobody was not found."), out.toString());
    }

    @Test
    void seenTellsOnlineOfflineAndNeverJoined() {
        // Viv joins and quits, so she has a record but is offline; Nobody never joins.
        run("join Cy", "op Cy", "join Vic", "join Viv", "quit Viv");
        List<String> out = run("Cy: /seen Vic", "Cy: /seen Viv", "Cy: /seen Nobody");
        assertTrue(any(out, "[Cy] [EssentialsPlus] Vic is online."), out.toString());
        assertTrue(any(out, "[Cy] [EssentialsPlus] Viv is offline."), out.toString());
        // The first-joined time changes from run to run, so only the fixed prefix and the relative
        // " ago)" ending are checked.
        assertTrue(any(out, "[Cy] [EssentialsPlus] First joined: "), out.toString());
        assertTrue(any(out, " ago)"), out.toString());
        assertTrue(any(out, "[Cy] [EssentialsPlus] Nobody has never joined this server."), out.toString());
    }

    @Test
    void playtimeForSelfOtherAndTop() {
        run("join Dee", "op Dee", "join Xia", "join Yan", "quit Yan");
        // Playtime is stored in milliseconds: 9 * 3600_000 = 32,400,000 ms is shown as "9 hours".
        // Yan quit, but her stored user exists because she joined once.
        EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Yan")).setPlaytime(9 * 3600_000L);
        EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Xia")).setPlaytime(5 * 3600_000L);
        // The last line has no "Name:" prefix, so the console runs it, and it asks for 99 entries
        // to reach the cap.
        List<String> out = run("Dee: /playtime", "Dee: /playtime Xia", "Dee: /playtime Yan", "Dee: /pt top --amount 2", "/playtime top --amount 99");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Your playtime"), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Current session: "), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Playtime of Xia"), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Total: 5 hours"), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Currently online"), out.toString());
        // Asked for directly, offline Yan is reported as not found, yet she still heads the top
        // list below, which ranks stored playtime.
        assertTrue(any(out, "[Dee] [EssentialsPlus] Player Yan was not found."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Top 2 players by playtime"), out.toString());
        // Dee's only playtime is a few milliseconds of session, so with amount 2 the ranking is
        // Yan (9 hours) then Xia (5 hours), and no #3 line is printed.
        int first = indexOf(out, "[Dee] [EssentialsPlus] #1 Yan - 9 hours");
        assertTrue(first >= 0 && out.get(first + 1).contains("[Dee] [EssentialsPlus] #2 Xia - 5 hours"), out.toString());
        assertFalse(any(out, "[Dee] [EssentialsPlus] #3"), out.toString());
        // 99 is above the limit, so the command says so and shows 50 instead.
        assertTrue(any(out, "[console] [EssentialsPlus] At most 50 players can be shown; showing the top 50."), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] #1 Yan - 9 hours"), out.toString());
    }

    @Test
    void listHidesVanishedPlayersFromThoseWhoCannotVanish() {
        // Gus has only the list permission, Eve is an operator, and Ian vanishes before anyone
        // lists.
        run("join Eve", "join Gus", "join Ian", "op Eve", "op Ian", "perm Gus essentialsplus.list", "Ian: /vanish");
        List<String> out = run("Gus: /list", "/list", "Eve: /list");
        String gus = out.get(indexOf(out, "[Gus] [EssentialsPlus] Online players"));
        String console = out.get(indexOf(out, "[console] [EssentialsPlus] Online players"));
        String eve = out.get(indexOf(out, "[Eve] [EssentialsPlus] Online players"));
        assertTrue(gus.contains("Eve") && gus.contains("Gus") && !gus.contains("Ian"), gus);
        // The console is treated like a viewer who cannot see vanished players.
        assertFalse(console.contains("Ian"), console);
        assertTrue(eve.contains("Ian"), eve);
    }

    @Test
    void nearListsPlayersInRadiusByFlatDistance() {
        // Ken is 10 blocks off on X but 26 higher, Liv is 150 off on Z, and Mo is 300 off on X.
        run("join Jo", "join Ken", "join Liv", "join Mo", "op Jo",
            "pos Jo 3000 64 3000", "pos Ken 3010 90 3000", "pos Liv 3000 64 3150", "pos Mo 3300 64 3000");
        List<String> out = run("Jo: /near");
        // The count of 2 leaves Mo out: at 300 blocks he is beyond the 200-block radius that the
        // last message names.
        assertTrue(any(out, "[Jo] [EssentialsPlus] Nearby players (2):"), out.toString());
        // "10 blocks" shows that height is ignored: counting the 26-block rise, the distance would
        // be sqrt(100 + 676), about 27.9.
        int ken = indexOf(out, "[Jo] [EssentialsPlus] - Ken (10 blocks)");
        // Nearest first: Ken at 10 comes right before Liv at 150.
        assertTrue(ken >= 0 && out.get(ken + 1).contains("[Jo] [EssentialsPlus] - Liv (150 blocks)"), out.toString());
        assertFalse(any(out, "Mo ("), out.toString());

        // Jo moves about 6,000 blocks from everyone else, so no one is left in range.
        out = run("pos Jo 9000 64 9000", "Jo: /near");
        assertTrue(any(out, "[Jo] [EssentialsPlus] No players within 200 blocks."), out.toString());
    }
}
