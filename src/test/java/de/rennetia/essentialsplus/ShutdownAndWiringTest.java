/*
 * Checks what survives a stop and restart on the same data folder: balance, warps, homes and
 * playtime are kept, while fly and god are taken away. It also checks several hooks between
 * features: fall damage is cancelled while flying, a player can be teleported to another player's
 * home, the nickname event is fired, and /near lists nearby players. The server lives for the
 * whole class, so every test uses its own player names.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import de.rennetia.essentialsplus.features.player.nick.PlayerNicknameChangeEvent;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;
import de.rennetia.essentialsplus.features.player.status.god.GodStatusManager;
import standin.Host;

/** Shutdown saving, fly/god reset, fall damage, /home player and the nick event. */
class ShutdownAndWiringTest extends ServerTest {

    @Test
    void stopKeepsDataAndTakesFlyAndGod() throws Exception {
        // Waits for the start balance of 100 before setting 42, so no later economy task can
        // overwrite it.
        joinWithBalance("Dora", 42);
        run("op Dora", "Dora: /sethome base", "Dora: /setwarp plaza", "Dora: /fly", "Dora: /god");
        assertTrue(GodStatusManager.getInstance().hasGod(Host.uuidOf("Dora")));
        // Keeps Dora online for at least 200 ms, the least playtime that the saved file is then
        // checked for.
        sleep(200);

        // Dora is still online when the plug-in stops, so the lines printed while stopping include
        // what she is sent.
        List<String> stopping = restart();
        // Dora was online at the stop: her session counts in her play time and is closed
        JsonObject user = JsonParser.parseString(Files.readString(dataFile("users/" + Host.uuidOf("Dora") + ".json"))).getAsJsonObject();
        // Playtime is saved in milliseconds, and currentSessionStart must be gone, so the session
        // was added in and then closed.
        assertTrue(user.get("playtime").getAsLong() >= 200 && !user.has("currentSessionStart"), user.toString());
        // Fly is turned off for the player at the stop, not just dropped from memory.
        assertTrue(any(stopping, "[Dora] movement fly=Disabled"), stopping.toString());
        assertFalse(FlyStatusManager.getInstance().hasFly(Host.uuidOf("Dora")));
        assertFalse(GodStatusManager.getInstance().hasGod(Host.uuidOf("Dora")));

        // After the restart, balance, warp and home are read back from the data folder.
        List<String> out = run("join Dora", "Dora: /money", "Dora: /warp plaza", "Dora: /home");
        assertTrue(any(out, "[Dora] [EssentialsPlus] Your balance: 42.00$"), out.toString());
        assertTrue(any(out, "#HomeName = base"), out.toString());
        // Neither the warp nor the home is reported missing.
        assertFalse(any(out, "does not exist"), out.toString());
    }

    @Test
    void flyingPlayerTakesNoFallDamage() {
        // Without fly, fall damage is taken in full.
        List<String> out = run("join Gus", "op Gus", "pos Gus 200 64 200", "damage Gus 5 Fall");
        assertTrue(any(out, "[Gus] took 5.0 damage"), out.toString());
        // The second fall damage is cancelled while flying; Physical damage still applies, so
        // health goes 100 → 95 → 90.
        out = run("Gus: /fly", "damage Gus 5 Fall", "damage Gus 5 Physical");
        assertTrue(any(out, "[Gus] no damage taken"), out.toString());
        assertTrue(any(out, "[Gus] took 5.0 damage, health 90.0"), out.toString());
    }

    @Test
    void homePlayerTeleportsToAnotherPlayersHome() {
        run("join Hana", "join Ivo", "op Hana", "pos Hana 40 64 -30", "Hana: /sethome garden");
        // Without essentialsplus.home.other the request is refused; the same line works once it is
        // granted.
        List<String> refused = run("Ivo: /home player Hana garden");
        assertTrue(any(refused, "[Ivo] You do not have permission"), refused.toString());
        List<String> out = run("perm Ivo essentialsplus.home.other", "Ivo: /home player Hana garden");
        // Ivo lands on the spot where Hana set her home.
        assertTrue(any(out, "[Ivo] teleported to default 40.00 64.00 -30.00"), out.toString());
    }

    @Test
    void nicknameChangeReachesEventListeners() {
        List<PlayerNicknameChangeEvent> events = new CopyOnWriteArrayList<>();
        // Registers on the server's event bus before the nickname is set, so exactly one event is
        // caught.
        HytaleServer.get().getEventBus().register(PlayerNicknameChangeEvent.class, events::add);
        run("join Kai", "op Kai", "Kai: /nick Falcon");
        assertEquals(1, events.size());
        assertEquals("Kai", events.get(0).getRealName());
        // Kai had no nickname before, so the event marks the name as new.
        assertTrue(events.get(0).isNew());
    }

    @Test
    void nearListsPlayersInRange() {
        // Milo is 10 blocks away on X at the same height.
        List<String> out = run("join Lena", "join Milo", "op Lena", "pos Lena 500 64 500", "pos Milo 510 64 500", "Lena: /near");
        assertTrue(any(out, "[Lena] [EssentialsPlus] - Milo (10 blocks)"), out.toString());
    }
}
