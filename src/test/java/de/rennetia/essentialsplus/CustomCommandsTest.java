/*
 * Runs custom commands end to end: the first test uses the default examples, then the second edits
 * config.json, restarts and checks its own definitions and the disabled commands. The method order
 * is fixed because the second test's config change would break the defaults the first test relies
 * on.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonParser;

/** Custom commands from the config (the default examples, then our own) and disabled commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomCommandsTest extends ServerTest {

    @Test
    @Order(1)
    void defaultExamples() {
        // /ticket is refused before the ticket permission is granted; /support then succeeds under
        // that same permission.
        List<String> out = run("join Quin", "Quin: /ticket", "perm Quin essentialsplus.customcommands.ticket", "Quin: /support");
        assertTrue(any(out, "[Quin] You do not have permission to use this command."), out.toString());
        // The multi-line message reaches the player as one output line joined by newlines.
        assertTrue(any(out, "[Quin] Need help? Submit a support ticket at:\nhttps://support.example.com\nOur team will assist you"), out.toString());

        // Rex sets the spawn warp, moves away, and /hub must bring him to 0.50 64.00 0.50 in world
        // default.
        out = run("join Rex", "op Rex", "Rex: /setwarp spawn", "pos Rex 100 64 100", "Rex: /hub");
        assertTrue(any(out, "[Rex] Teleporting to lobby..."), out.toString());
        assertTrue(any(out, "[Rex] teleported to default 0.50 64.00 0.50"), out.toString());

        // Waits for the money message, which may arrive later than the other steps of /bonus; the
        // console line shows the missing kit was reported without stopping the broadcast and
        // reward.
        out = runUntil("[Rex] [EssentialsPlus] 25.00$ was added to your account.", "Rex: /bonus");
        assertTrue(any(out, "[console] [EssentialsPlus] Kit bonus was not found."), out.toString());
        assertTrue(any(out, "[Quin] [Broadcast] Rex has bonus the daily bonus! /bonus"), out.toString());
        assertTrue(any(out, "[Rex] You received your bonus reward!"), out.toString());
        // Both players quit so the second test starts with no one online.
        run("quit Quin", "quit Rex");
    }

    @Test
    @Order(2) // changes the config
    void ownCommandsAndDisabledCommandsFromTheConfig() throws Exception {
        // Disabled commands are listed with and without a slash, and the custom list holds a valid
        // /vote with an alias, a second /vote and a name starting with a digit.
        editConfig(config -> {
            config.add("disabledCommands", JsonParser.parseString("[\"/warp\", \"heal\"]"));
            config.getAsJsonObject("customCommands").add("commands", JsonParser.parseString("["
                + "{\"command\": \"/vote\", \"aliases\": [\"/votes\"], \"runAsServer\": [\"/money add {player} 5\"],"
                + " \"runAsPlayer\": [\"/discord\", \"/vote\"], \"messages\": [\"<green>Thanks {player}</green>\", \"from {world}\"]},"
                + "{\"command\": \"/vote\", \"messages\": [\"second vote\"]},"
                + "{\"command\": \"/9lives\", \"messages\": [\"bad name\"]}]"));
        });
        // The restart makes the edited config take effect.
        restart();
        // Only one command is registered, so the duplicate /vote and /9lives are dropped, and the
        // alias is stored without its slash.
        assertEquals(1, EssentialsPlus.getCustomCommandManager().getCommandCount());
        assertEquals(List.of("votes"), EssentialsPlus.getCustomCommandManager().getCustomCommand("vote").getDefinition().getAliases());

        List<String> out = run("join Sid", "Sid: /vote", "perm Sid essentialsplus.customcommands.vote", "perm Sid essentialsplus.discord");
        assertTrue(any(out, "[Sid] You do not have permission to use this command."), out.toString());
        // Uses the alias; the 5.00$ comes from the server command with {player} replaced.
        out = runUntil("[Sid] [EssentialsPlus] 5.00$ was added to your account.", "Sid: /votes");
        // {player} and {world} are filled in, the color tags are stripped, and the two messages
        // are joined by a newline.
        assertTrue(any(out, "[Sid] Thanks Sid\nfrom default"), out.toString());
        assertTrue(any(out, "[Sid] [EssentialsPlus] Join our Discord:"), out.toString());
        // runAsPlayer also runs /vote itself; exactly one Thanks line checks that the messages are
        // not printed again.
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Sid] Thanks")).count(), out.toString());
        assertFalse(any(out, "second vote"), out.toString());

        // Sid is op, so the unknown-command replies come from the config and not from missing
        // permissions.
        out = run("op Sid", "Sid: /9lives", "Sid: /warp", "Sid: /ewarp", "Sid: /heal", "Sid: /warps", "quit Sid");
        assertTrue(any(out, "[Sid] Unknown command: 9lives"), out.toString());
        assertTrue(any(out, "[Sid] Unknown command: warp"), out.toString());
        // ewarp is refused as well, while /warps, a different command, still works.
        assertTrue(any(out, "[Sid] Unknown command: ewarp"), out.toString());
        assertTrue(any(out, "[Sid] Unknown command: heal"), out.toString());
        assertFalse(any(out, "Unknown command: warps"), out.toString());
    }
}
