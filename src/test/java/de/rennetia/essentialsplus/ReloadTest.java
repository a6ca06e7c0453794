/*
 * Checks that /essentialsplus reload applies edits to config.json, the language file and
 * worldborders.json while the server keeps running. The test takes a baseline, edits the files on
 * disk, reloads, and checks the new messages, border and custom commands. It then checks that
 * things started at launch still work after the reload: border enforcement, the sleep skip and the
 * AFK scheduler. The reload must also leave an online player's open session in place.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import standin.Host;

/** /essentialsplus and /essentialsplus reload: config, language and data changes picked up; listeners and schedulers keep working. */
class ReloadTest extends ServerTest {

    @Test
    void reloadPicksUpChangesAndKeepsListenersAndSchedulers() throws Exception {
        // Tom is not an operator, so his reload is refused; Uli is, and he is the one who reloads
        // later.
        List<String> out = run("join Tom", "join Uli", "op Uli", "/essentialsplus", "Tom: /ess reload", "Uli: /discord");
        assertTrue(any(out, "[console] [EssentialsPlus] Version: 1.18.0"), out.toString());
        assertTrue(any(out, "[Tom] You do not have permission to use this command."), out.toString());
        assertTrue(any(out, "[Uli] [EssentialsPlus] Join our Discord: https://discord.gg/exampleinvite"), out.toString());

        editConfig(config -> {
            config.getAsJsonObject("discord").addProperty("link", "https://discord.gg/changed");
            // The commands array is replaced by two entries, one named without a slash and one
            // with it; both are run as /rules2 and /ticket afterwards, with {player} filled with
            // the caller's name.
            config.getAsJsonObject("customCommands").add("commands",
                JsonParser.parseString("[{\"command\": \"rules2\", \"messages\": [\"Be nice, {player}\"]},"
                    + " {\"command\": \"/ticket\", \"messages\": [\"Mail us, {player}\"]}]"));
        });
        Path lang = dataFile("languages/en-US.lang");
        // (?m) makes ^ and $ match at each line, so the whole discord.message line is replaced
        // whatever value and spacing it had.
        Files.writeString(lang, Files.readString(lang).replaceAll("(?m)^essentialsplus\\.discord\\.message\\s*=.*$",
            "essentialsplus.discord.message = Come and chat: {link}"));
        // A 60 by 60 square around the origin that teleports players back, with no warning
        // distance.
        Files.writeString(dataFile("worldborders.json"), "{\"default\": {\"shape\": \"SQUARE\", \"enforcementMode\": \"TELEPORT\","
            + " \"warningDistance\": 0, \"squareConfig\": {\"minX\": -30, \"maxX\": 30, \"minZ\": -30, \"maxZ\": 30}}}");

        out = run("Uli: /ess reload", "Uli: /discord", "Uli: /wb info", "Uli: /rules2", "Uli: /ticket");
        assertTrue(any(out, "[Uli] [EssentialsPlus] Reloading completed."), out.toString());
        assertTrue(any(out, "[Uli] [EssentialsPlus] Come and chat: https://discord.gg/changed"), out.toString());
        // 60.0 is maxX - minX = 30 - (-30), and the same for Z.
        assertTrue(any(out, "[Uli] [EssentialsPlus] Square: X -30.0 to 30.0, Z -30.0 to 30.0 (60.0 x 60.0)"), out.toString());
        assertTrue(any(out, "[Uli] Be nice, Uli"), out.toString());
        assertTrue(any(out, "[Uli] Mail us, Uli"), out.toString()); // an edited command
        // Tom stays online through the reload, so his session start must still be set.
        assertTrue(EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Tom")).getCurrentSessionStart() != null); // not cut

        // the border listener enforces the reloaded borders; the sleep and AFK schedulers still run
        awaitTracked("Tom");
        out = runUntil("[Tom] [EssentialsPlus] You were outside the world border", "pos Tom 40 64 0");
        // The player is sent back to the block centre near the origin.
        assertTrue(any(out, "[Tom] teleported to default 0.50 64.00 0.50"), out.toString());
        // Night is set, and both online players sleep, which is all of them.
        runUntil("[Tom] [EssentialsPlus] Enough players slept, the night was skipped.", "time 0.9", "sleep Tom", "sleep Uli");
        // Reads AFKManager's private scheduler by reflection; the reload must not have shut it
        // down.
        Field scheduler = AFKManager.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        assertFalse(((ExecutorService) scheduler.get(AFKManager.getInstance())).isShutdown());
    }
}
