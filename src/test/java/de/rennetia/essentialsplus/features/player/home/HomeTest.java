/*
 * Drives a scripted server through ServerTest: run takes console lines such as "join", "op", "pos"
 * or "Name: /command" and returns the output lines, and any checks whether one of them contains a
 * text. The first test sets, uses and deletes homes and then waits for homes.json to show the
 * result. The second test works through the homes page: it reorders, searches, deletes with a
 * confirming second click and shows the empty list. The third test turns limits on in the config,
 * restarts, and checks that homes set before the restart count against the limit, which
 * permissions then raise.
 */
package de.rennetia.essentialsplus.features.player.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;


import de.rennetia.essentialsplus.ServerTest;

/** /sethome, /home, /home page, /homes, /delhome; limits; homes.json. */
class HomeTest extends ServerTest {

    @Test
    void setTeleportAndDeleteHomes() throws Exception {
        // Ada stores base at 10 64 10 and then moves away, so a later /home base shows up as a
        // teleport back to those coordinates.
        run("join Ada", "op Ada", "pos Ada 10 64 10", "Ada: /sethome base", "pos Ada -20 64 30");
        // The second /sethome base is refused instead of overwriting the home, which is why /home
        // base still lands on 10 64 10.
        List<String> out = run("Ada: /sethome camp", "Ada: /sethome base", "Ada: /home base", "Ada: /home nope");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Home camp set."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] You already have a home named base."), out.toString());
        assertTrue(any(out, "[Ada] teleported to default 10.00 64.00 10.00"), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Home nope was not found."), out.toString());

        // The first delete removes camp and the second reports it as not found. The following
        // /home camp must then produce no teleport line at all.
        out = run("Ada: /delhome camp", "Ada: /delhome camp", "Ada: /home camp");
        assertTrue(any(out, "[Ada] [EssentialsPlus] Home camp deleted."), out.toString());
        assertTrue(any(out, "[Ada] [EssentialsPlus] Home camp was not found."), out.toString());
        assertFalse(any(out, "teleported"), out.toString());

        String json = awaitFile("homes.json", text -> text.contains("\"base\"") && !text.contains("\"camp\"")); // saved asynchronously
        // This repeats the awaited condition so that a failure prints the file text as its
        // message.
        assertTrue(json.contains("\"base\"") && !json.contains("\"camp\""), json);
    }

    @Test
    void homePageTeleportsReordersSearchesAndDeletes() {
        run("join Bea", "op Bea", "pos Bea 10 64 10", "Bea: /sethome alpha", "pos Bea 20 64 20", "Bea: /sethome beta",
            "pos Bea 30 64 30", "Bea: /sethome gamma");
        // alpha was set first and starts in row 0. Clicking its order-down control rebuilds the
        // page with beta in row 0.
        List<String> out = run("Bea: /homes", "click Bea OrderDownHomeName=alpha");
        assertTrue(any(out, "[Bea]   #HomeGroup[0] #HomeName = alpha"), out.toString());
        assertTrue(any(out, "[Bea] page Pages/EssentialsPlus_home.ui updated"), out.toString());
        int update = out.indexOf("[Bea] page Pages/EssentialsPlus_home.ui updated");
        // The check expects the first row to be the second line after the page update notice.
        assertEquals("[Bea]   #HomeGroup[0] #HomeName = beta", out.get(update + 2));

        // The lower-case home gamma matches the upper-case query GAM, and no second row is shown
        // for the filtered list.
        out = run("click Bea @SearchQuery=GAM");
        assertTrue(any(out, "#HomeGroup[0] #HomeName = gamma"), out.toString());
        assertFalse(any(out, "#HomeGroup[1]"), out.toString());
        out = run("click Bea @SearchQuery=zzz");
        assertTrue(any(out, "No homes match \"zzz\"."), out.toString());

        // The empty query clears the filter. The first delete click only changes the button label
        // to Confirm and deletes nothing.
        out = run("click Bea @SearchQuery=", "click Bea DeleteHomeName=gamma");
        assertTrue(any(out, "#DeleteLabel = Confirm"), out.toString());
        assertFalse(any(out, "Home gamma deleted."), out.toString());
        // The second click on the same delete control removes gamma, and clicking a home name
        // teleports to beta at 20 64 20.
        out = run("click Bea DeleteHomeName=gamma", "click Bea HomeName=beta");
        assertTrue(any(out, "[Bea] [EssentialsPlus] Home gamma deleted."), out.toString());
        assertTrue(any(out, "[Bea] teleported to default 20.00 64.00 20.00"), out.toString());

        // Cal has the homes permission but has never set a home, so the page shows the hint to use
        // /sethome.
        out = run("join Cal", "perm Cal essentialsplus.homes", "Cal: /homes");
        assertTrue(any(out, "[Cal] [EssentialsPlus] You have no homes. Set one with /sethome."), out.toString());
    }

    @Test
    void limitsCountAfterRestart() throws Exception {
        // Both homes are set while limits are still off in the config.
        run("join Dee", "perm Dee essentialsplus.sethome", "perm Dee essentialsplus.home.self", "Dee: /sethome one",
            "Dee: /sethome two");
        // Limits are switched on and the server is restarted so the edited config is loaded.
        editConfig(config -> config.getAsJsonObject("homes").addProperty("limitsEnabled", true));
        restart();

        // Dee keeps both homes and may still teleport to them. With no limit permission the limit
        // is 1, so a third home is refused.
        List<String> out = run("join Dee", "Dee: /home two", "Dee: /sethome three");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Teleported to home two."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] You have reached your limit of 1 homes."), out.toString());

        // The group permission limit.3 raises the limit to 3: with two homes, three is accepted
        // and four is refused.
        out = run("group Dee Builders", "groupperm Builders essentialsplus.sethome.limit.3", "Dee: /sethome three", "Dee: /sethome four");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Home three set."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] You have reached your limit of 3 homes."), out.toString());
        // limit.infinite lifts the limit, so the fourth home is accepted.
        out = run("perm Dee essentialsplus.sethome.limit.infinite", "Dee: /sethome four");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Home four set."), out.toString());
    }
}
