/*
 * Drives private messaging, reply, social spy, ignore and mute through scripted player and console
 * commands on the ServerTest server, then checks the lines each receiver got. Each test joins its
 * own players and grants permission nodes with run, issues commands, and asserts on the returned
 * output, where every line starts with the receiving player or console in brackets. State set by
 * earlier steps decides what later steps print, so step order inside a test matters: reply
 * targets, ignore lists, AFK flags and mutes all carry forward. Timed ignores and mutes are
 * checked by sleeping past their duration.
 */
package de.rennetia.essentialsplus.communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.ServerTest;

/** /msg, /r, /socialspy, /ignore and its subs, /mute and /unmute. */
class MessagingTest extends ServerTest {

    @Test
    void msgAndReplyBetweenPlayersAndTheConsole() {
        // Both players get only essentialsplus.msg, and Bo's /r below still succeeds with just
        // that node.
        run("join Amy", "join Bo", "perm Amy essentialsplus.msg", "perm Bo essentialsplus.msg");
        // Sender and receiver see mirrored lines, "me -> Bo" for Amy and "Amy -> me" for Bo. Bo's
        // /r reaches Amy because Amy was the last to message him.
        List<String> out = run("Amy: /msg Bo hello there friend", "Bo: /r thanks a lot");
        assertTrue(any(out, "[Amy] [me -> Bo] hello there friend"), out.toString());
        assertTrue(any(out, "[Bo] [Amy -> me] hello there friend"), out.toString());
        assertTrue(any(out, "[Amy] [Bo -> me] thanks a lot"), out.toString());

        // The receiver sees the console as CONSOLE, but the console's own output is tagged
        // [console]. After Bo replies, the console's /r goes back to Bo, so the console keeps a
        // reply target like a player.
        out = run("/msg Bo from the console", "Bo: /r back to you", "/r once more");
        assertTrue(any(out, "[Bo] [CONSOLE -> me] from the console"), out.toString());
        assertTrue(any(out, "[console] [Bo -> me] back to you"), out.toString());
        assertTrue(any(out, "[Bo] [CONSOLE -> me] once more"), out.toString());

        // Cy joins after every earlier message, so Cy has nobody to reply to. A /msg with a name
        // but no text gets the usage line instead of an empty message.
        out = run("Amy: /msg Nobody hi", "Amy: /msg Bo", "join Cy", "perm Cy essentialsplus.msg", "Cy: /r anyone");
        assertTrue(any(out, "[Amy] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Amy] [EssentialsPlus] Usage: /msg <name> <message>"), out.toString());
        assertTrue(any(out, "[Cy] [EssentialsPlus] You have nobody to reply to."), out.toString());
    }

    @Test
    void msgNotesMuteIgnoreAndAfk() {
        // Dot also gets essentialsplus.mute for the mute at the end. Ed starts with only
        // ignore.self; essentialsplus.ignore comes later, between the two removes below.
        run("join Dot", "join Ed", "perm Dot essentialsplus.msg", "perm Dot essentialsplus.mute", "perm Ed essentialsplus.msg", "perm Ed essentialsplus.ignore.self",
            "perm Ed essentialsplus.afk.self");
        run("Ed: /ignore Dot");
        List<String> out = run("Dot: /msg Ed are you there");
        // An ignore blocks the ignored player's messages, and the refusal names the ignorer.
        assertTrue(any(out, "[Dot] [EssentialsPlus] You cannot message Ed: they are ignoring you."), out.toString());
        out = run("Ed: /msg Dot sorry");
        // The ignorer is stopped from messaging the player they ignore.
        assertTrue(any(out, "[Ed] [EssentialsPlus] You are ignoring Dot"), out.toString());

        // The first remove runs before Ed holds essentialsplus.ignore and the second after it.
        // --silent true needs essentialsplus.ignore.silentmode, granted just before.
        run("Ed: /ignore remove Dot", "perm Ed essentialsplus.ignore", "Ed: /ignore remove Dot", "perm Ed essentialsplus.ignore.silentmode",
            "Ed: /ignore Dot --silent true");
        out = run("Dot: /msg Ed quietly ignored");
        // With a silent ignore the sender sees the message as delivered, yet Ed receives no line
        // at all.
        assertTrue(any(out, "[Dot] [me -> Ed] quietly ignored"), out.toString());
        assertFalse(any(out, "[Ed] "), out.toString());

        // Clearing the list lets Dot through again. /afk marks Ed, so Dot gets an AFK notice while
        // the message is still delivered.
        run("Ed: /ignore clear", "Ed: /afk");
        out = run("Dot: /msg Ed wake up");
        assertTrue(any(out, "[Dot] [EssentialsPlus] Ed is currently AFK and may not respond."), out.toString());
        assertTrue(any(out, "[Ed] [Dot -> me] wake up"), out.toString());

        // A 1m mute outlasts the rest of the test.
        run("Dot: /mute Ed 1m");
        out = run("Ed: /msg Dot let me talk", "Ed: /r let me talk");
        // Both /msg and /r are refused while muted, so there must be exactly two mute notices and
        // no delivery to Dot.
        assertTrue(out.stream().filter(l -> l.contains("[Ed] [EssentialsPlus] You are muted for")).count() == 2, out.toString());
        assertFalse(any(out, "[Dot] [Ed -> me]"), out.toString());
    }

    @Test
    void socialSpySeesOtherPeoplesMessages() {
        // Fox is op, which covers /socialspy here. Gus and Hal hold only msg.
        run("join Fox", "join Gus", "join Hal", "op Fox", "perm Gus essentialsplus.msg", "perm Hal essentialsplus.msg");
        // With spy on, Gus's private message to Hal is copied to Fox and to the console. Fox's own
        // message to Hal is not echoed back to Fox as spy output.
        List<String> out = run("Fox: /socialspy", "Gus: /msg Hal a secret", "Fox: /msg Hal from the spy");
        assertTrue(any(out, "[Fox] [EssentialsPlus] Social spy enabled."), out.toString());
        assertTrue(any(out, "[Fox] [Spy] [MSG] Gus -> Hal: a secret"), out.toString());
        assertTrue(any(out, "[console] [Spy] [MSG] Gus -> Hal: a secret"), out.toString());
        assertFalse(any(out, "[Fox] [Spy] [MSG] Fox -> Hal"), out.toString());

        // Once the receiver holds essentialsplus.socialspy.bypass, no spy line is printed
        // anywhere.
        out = run("perm Hal essentialsplus.socialspy.bypass", "Gus: /msg Hal hidden one");
        assertFalse(any(out, "[Spy]"), out.toString());
        // A second /socialspy toggles spying off, and a message sent straight to Fox carries no
        // spy copy.
        out = run("Fox: /socialspy", "Gus: /msg Fox plain");
        assertTrue(any(out, "[Fox] [EssentialsPlus] Social spy disabled."), out.toString());
        assertFalse(any(out, "[Fox] [Spy]"), out.toString());
    }

    @Test
    void ignoreWithTimeAndSilentListRemoveAndClear() {
        // Kim holds ignore.bypass, so Kim cannot be ignored, and ignore.list.* to view others'
        // lists. Ivy may ignore and view only her own list, and at first lacks silentmode.
        run("join Ivy", "join Jay", "join Kim", "join Lu", "perm Kim essentialsplus.ignore.bypass", "perm Kim essentialsplus.ignore.list.*",
            "perm Ivy essentialsplus.ignore.self", "perm Ivy essentialsplus.ignore", "perm Ivy essentialsplus.ignore.list.self");
        // Each attempt hits one rule: a timed ignore succeeds, then come a bypass holder, herself,
        // a duplicate, an unknown name, 2y over the 1y maximum, an unparsable time, and --silent
        // without the silentmode node.
        List<String> out = run("Ivy: /ignore Jay --time 1s", "Ivy: /ignore Kim", "Ivy: /ignore Ivy", "Ivy: /ignore Jay",
            "Ivy: /ignore Nobody", "Ivy: /ignore Lu --time 2y", "Ivy: /ignore Lu --time soon", "Ivy: /ignore Lu --silent true");
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You are now ignoring Jay for 1s."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You cannot ignore Kim."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You cannot ignore yourself."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You are already ignoring Jay."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] That duration is too long. The maximum is 1y."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Invalid time format."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You do not have permission to do that."), out.toString());

        // 1100 ms outlasts the 1s ignore on Jay, so Jay's chat reaches Ivy again and Jay can be
        // ignored anew.
        sleep(1100);
        // Lu's earlier attempts all failed, so Lu is added only now and the list holds two
        // entries: silent Jay and Lu. Ivy's look at Kim's list is refused because ignore.list.self
        // covers only her own.
        out = run("Jay: talking again", "perm Ivy essentialsplus.ignore.silentmode", "Ivy: /ignore Jay --time 3d --silent true",
            "Ivy: /ignore Lu", "Ivy: /ignore list", "Kim: /ignore list --player Ivy", "Ivy: /ignore list --player Kim");
        assertTrue(any(out, "[Ivy] Jay: talking again"), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You are now silently ignoring Jay for 3d."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Ignored players (2)"), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Jay [Silent] - since"), out.toString());
        assertTrue(any(out, "[Kim] [EssentialsPlus] Players ignored by Ivy (2)"), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You do not have permission to do that."), out.toString());

        // The second remove of Lu finds nothing. The clear then removes only Jay, hence a count of
        // 1, and the final list is empty.
        out = run("Ivy: /ignore remove Lu", "Ivy: /ignore remove Lu", "Ivy: /ignore clear", "Ivy: /ignore list");
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You are no longer ignoring Lu."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] You are not ignoring Lu."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Removed 1 player(s) from your ignore list."), out.toString());
        assertTrue(any(out, "[Ivy] [EssentialsPlus] Your ignore list is empty."), out.toString());
    }

    @Test
    void muteWithDurationAndReasonExpiresAndUnmutes() {
        // Max is op, which covers /mute and /unmute here.
        run("join Max", "join Ned", "op Max");
        // The quoted reason is read as one value. Ned's chat while muted shows the time left as 1
        // second and never reaches Max. Re-muting a muted player and the unparsable 5x are
        // refused.
        List<String> out = run("Max: /mute Ned 1s --reason \"Being rude\"", "Ned: hello", "Max: /mute Ned 1m", "Max: /mute Ned 5x");
        assertTrue(any(out, "[Max] [EssentialsPlus] Ned has been muted for 1s."), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You have been muted for 1s. Reason: Being rude"), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You are muted for 1 second. Reason: Being rude"), out.toString());
        assertFalse(any(out, "[Max] Ned: hello"), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] That player is already muted."), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] Invalid time format."), out.toString());

        // After 1100 ms the 1s mute has lapsed, so Ned's chat reaches Max. The console's 0s mute
        // is then permanent and carries the default reason.
        sleep(1100);
        out = run("Ned: free again", "/mute Ned 0s", "Ned: muted for good");
        assertTrue(any(out, "[Max] Ned: free again"), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You are muted permanently. Reason: No reason specified"), out.toString());

        // Unmute lifts the permanent mute. A second unmute finds nothing to lift, and an unknown
        // name is reported.
        out = run("Max: /unmute Ned", "Ned: unmuted now", "Max: /unmute Ned", "Max: /unmute Nobody");
        assertTrue(any(out, "[Ned] [EssentialsPlus] You have been unmuted."), out.toString());
        assertTrue(any(out, "[Max] Ned: unmuted now"), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] That player is not muted."), out.toString());
        assertTrue(any(out, "[Max] [EssentialsPlus] Player Nobody was not found."), out.toString());
    }
}
