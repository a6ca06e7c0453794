/*
 * Sets, validates, resets and looks up nicknames through chat commands and reads the stored value
 * from NickManager. The stored nickname keeps colour tags only when the player holds the colour
 * node, while duplicate checks and lookups by nickname ignore case. A real player's name is
 * refused as a nickname, and when a player joins under a name someone uses as a nickname, that
 * nickname is taken away.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.features.player.nick.NickManager;
import standin.Host;

/** /nick (validation, colours, duplicates), /nick <player> <nick>, /nick reset, /realname. */
class NickTest extends ServerTest {

    /**
     * Stored nickname without the ~ shown in chat, or null when none is set.
     */
    private static String nick(String name) {
        return NickManager.getInstance().getNickname(Host.uuidOf(name));
    }

    @Test
    void nickIsValidatedAndShownInTheList() {
        run("join Gil", "join Hal", "op Hal", "perm Gil essentialsplus.nick.self");
        List<String> out = run("Gil: /nick Falcon", "Hal: /list");
        assertTrue(any(out, "[Gil] [EssentialsPlus] Your nickname is now ~Falcon."), out.toString());
        // The online list shows the nickname with its ~ prefix.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Hal] [EssentialsPlus] Online players") && l.contains("~Falcon")), out.toString());

        // Each command breaks one rule: 2 letters under the minimum of 3, a hyphen, 17 letters
        // over the maximum of 16, a blacklisted word inside the name, and a real player's name in
        // another case.
        out = run("Gil: /nick ab", "Gil: /nick bad-name", "Gil: /nick Abcdefghijklmnopq", "Gil: /nick superadmin", "Gil: /nick hal");
        assertTrue(any(out, "Could not set the nickname: Nickname too short (min: 3)"), out.toString());
        assertTrue(any(out, "Could not set the nickname: Nickname may only contain letters"), out.toString());
        assertTrue(any(out, "Could not set the nickname: Nickname too long (max: 16)"), out.toString());
        assertTrue(any(out, "Could not set the nickname: Nickname contains blacklisted word: admin"), out.toString());
        assertTrue(any(out, "Could not set the nickname: Cannot use a real player's name as nickname"), out.toString());
        // None of the refused names replaced the first nickname.
        assertEquals("Falcon", nick("Gil"));
    }

    @Test
    void coloursNeedPermissionAndDuplicatesAreRefused() {
        run("join Ivy", "join Jon", "perm Ivy essentialsplus.nick.self", "perm Jon essentialsplus.nick.self", "perm Jon essentialsplus.nick.color");
        // Without the colour node the tags are dropped with a warning and the plain name is set;
        // "hawk" then clashes with "Hawk" although the case differs.
        List<String> out = run("Ivy: /nick \"<red>Hawk</red>\"", "Jon: /nick \"<blue>Raven</blue>\"", "Jon: /nick hawk");
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You do not have permission to use colours in your nickname."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Your nickname is now ~Hawk."), out.toString());
        assertTrue(any(out, "[Jon] [EssentialsPlus] Could not set the nickname: Nickname already in use"), out.toString());
        assertEquals("Hawk", nick("Ivy"));
        // With the colour node the tags stay in the stored value.
        assertEquals("<blue>Raven</blue>", nick("Jon"));

        // Changing one's own nickname only in case is not a duplicate.
        out = run("Ivy: /nick HAWK");
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Your nickname is now ~HAWK."), out.toString());
    }

    @Test
    void nickOtherSetsAnotherPlayersNickname() {
        run("join Kay", "join Lea", "op Kay", "perm Lea essentialsplus.nick.self");
        // The console sets another player's nickname, an unknown target is not found, a player
        // with only the self node gets the plain refusal, and whois resolves the nickname to the
        // real name.
        List<String> out = run("/nick Lea Eagle", "Kay: /nick Nobody Owl", "Lea: /nick Kay Owl", "Kay: /whois Eagle");
        assertTrue(any(out, "[console] [EssentialsPlus] The nickname of Lea is now ~Eagle."), out.toString());
        assertTrue(any(out, "[Lea] [EssentialsPlus] Your nickname is now ~Eagle."), out.toString());
        assertTrue(any(out, "[Kay] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Lea] You do not have permission"), out.toString());
        assertTrue(any(out, "[Kay] [EssentialsPlus] Name: Lea"), out.toString());
        assertNull(nick("Kay"));
    }

    @Test
    void nickResetForSelfAndOthers() {
        run("join Max", "join Ned", "join Ola", "op Max", "perm Ned essentialsplus.nick.self", "perm Ola essentialsplus.nick.self",
            "Ned: /nick Pike", "Ola: /nick Trout");
        // The second reset finds no nickname, and resetting someone else needs more than the self
        // node.
        List<String> out = run("Ned: /nick reset", "Ned: /nick reset", "Ned: /nick reset --player Ola");
        assertTrue(any(out, "[Ned] [EssentialsPlus] Your nickname has been reset."), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You do not have a nickname."), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You do not have permission to do that."), out.toString());
        assertNull(nick("Ned"));
        assertEquals("Trout", nick("Ola"));

        // --player also accepts a nickname, so Trout finds its owner; the second reset then finds
        // none.
        out = run("Max: /nick reset --player Trout", "Max: /nick reset --player Ola");
        assertTrue(any(out, "[Max] [EssentialsPlus] The nickname of Ola has been reset."), out.toString());
        assertTrue(any(out, "[Ola] [EssentialsPlus] Your nickname has been reset."), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] Ola does not have a nickname."), out.toString());
        assertNull(nick("Ola"));
    }

    @Test
    void realnameShowsTheNameBehindANickname() {
        run("join Pat", "join Quy", "op Pat", "perm Quy essentialsplus.realname", "perm Quy essentialsplus.nick.self");
        // A lookup by nickname ignores case, a lookup by real name reports that player's nickname,
        // and the realname node alone does not allow looking up a given name.
        List<String> out = run("Quy: /realname", "Quy: /nick Wren", "Quy: /realname",
            "Pat: /realname wren", "Pat: /realname Quy", "Pat: /realname Pat", "Pat: /realname Ghost", "Quy: /realname Wren");
        assertTrue(any(out, "[Quy] [EssentialsPlus] You do not have a nickname."), out.toString());
        assertTrue(any(out, "[Quy] [EssentialsPlus] Your nickname is Wren, your real name is Quy."), out.toString());
        assertTrue(any(out, "[Pat] [EssentialsPlus] wren is Quy (online)."), out.toString());
        assertTrue(any(out, "[Pat] [EssentialsPlus] ~Wren uses the nickname Wren."), out.toString());
        assertTrue(any(out, "[Pat] [EssentialsPlus] Pat does not have a nickname."), out.toString());
        assertTrue(any(out, "[Pat] [EssentialsPlus] No player uses the nickname Ghost."), out.toString());
        assertTrue(any(out, "[Quy] You do not have permission"), out.toString());
    }

    @Test
    void aPlayerJoiningUnderANicknameTakesItBack() {
        run("join Rae", "perm Rae essentialsplus.nick.self", "Rae: /nick Sol");
        assertEquals("Sol", nick("Rae"));
        List<String> out = run("join Sol");
        // The joining player's real name wins: the former holder is told and loses the nickname.
        assertTrue(any(out, "[Rae] [EssentialsPlus] Your nickname was removed because the player Sol joined with that name."), out.toString());
        assertNull(nick("Rae"));
        // The lowercase set of plain nicknames drops it as well.
        assertFalse(NickManager.getInstance().getAllPlainNicknames().contains("sol"));
    }
}
