/*
 * Checks manual AFK through scripted sessions: each run call plays join, op, permission, chat,
 * command, position and wait steps and returns the output lines, which are matched with any, while
 * AFKManager shows the resulting state. The two tests cover the self and other-player toggles with
 * their broadcasts, and AFK ending on chat or on movement unless the player is frozen.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import standin.Host;

/** /afk and /afk <player>, with the AFK broadcast. */
class AfkTest extends ServerTest {

    @Test
    void afkTogglesWithBroadcastAndEndsOnChat() {
        // Abe gets only the self AFK and list permissions, so his later /afk Ann is refused while
        // op Ann may target others.
        List<String> out = run("join Ann", "join Abe", "op Ann", "perm Abe essentialsplus.afk.self", "perm Abe essentialsplus.list",
                "Abe: /afk", "Abe: /list");
        assertTrue(any(out, "[Abe] [EssentialsPlus] You are now AFK."), out.toString());
        assertTrue(any(out, "[Ann] [EssentialsPlus] Abe is now AFK."), out.toString());
        assertTrue(any(out, "[Abe] [EssentialsPlus] Online players") && any(out, "[AFK] Abe"), out.toString());
        assertTrue(AFKManager.getInstance().isAFK(Host.uuidOf("Abe")));

        // Abe's chat ends his AFK, then Ann sets him AFK again, which is why he is AFK at the end
        // of this block.
        out = run("Abe: back again", "Ann: /afk Abe", "Ann: /afk Nobody", "Abe: /afk Ann");
        assertTrue(any(out, "[Ann] [EssentialsPlus] Abe is no longer AFK."), out.toString());
        assertTrue(any(out, "[Abe] [EssentialsPlus] Abe is now AFK."), out.toString());
        assertTrue(any(out, "[Ann] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Abe] You do not have permission"), out.toString());
        assertTrue(AFKManager.getInstance().isAFK(Host.uuidOf("Abe")));

        // Ann toggles Abe off, then goes AFK while vanished; the self message appears but no
        // broadcast does.
        out = run("Ann: /afk Abe", "Ann: /vanish", "Ann: /afk");
        assertTrue(any(out, "[Ann] [EssentialsPlus] Abe is no longer AFK."), out.toString());
        assertFalse(AFKManager.getInstance().isAFK(Host.uuidOf("Abe")));
        assertTrue(any(out, "[Ann] [EssentialsPlus] You are now AFK."), out.toString());
        assertFalse(any(out, "Ann is now AFK"), out.toString());
        // Runs both toggles again so Ann leaves this test neither AFK nor vanished.
        run("Ann: /afk", "Ann: /vanish");
    }

    @Test
    void movingEndsAfkUnlessFrozen() {
        run("join Mae", "join Moe", "op Mae", "wait 1.2", "Mae: /afk Moe");
        runUntil("[Moe] [EssentialsPlus] Moe is no longer AFK.", "pos Moe 40 64 40"); // the poll broadcasts to Mae, then Moe

        // Moe is frozen before being set AFK and moved; the wait leaves the position check time to
        // run, yet AFK must not end.
        List<String> out = run("Mae: /freeze Moe", "Mae: /afk Moe", "pos Moe 50 64 50", "wait 1.5");
        assertFalse(any(out, "Moe is no longer AFK"), out.toString());
        assertTrue(AFKManager.getInstance().isAFK(Host.uuidOf("Moe")));
    }
}
