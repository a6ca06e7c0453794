/*
 * Drives a scripted server through player status commands and checks both the output lines and the
 * state held by the managers. Each test hands run a list of script lines (join, op, perm, pos,
 * damage, quit or "Name: /command") and gets back the lines produced, each tagged in brackets with
 * the player or console that received it; any then looks for an expected line. A typical test
 * covers the self form, the other-player form, an unknown name and a player without permission.
 * Flags such as fly, freeze, freecam, vanish or moonwalk are then read straight from the managers
 * or listeners by player id.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.features.player.moonwalk.commands.MoonwalkListener;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;
import de.rennetia.essentialsplus.features.player.status.freecam.FreecamListener;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;
import standin.Host;

/** /fly, /flyspeed, /freecam, /freeze, /god, /vanish, /heal and /moonwalk, each with its other-player variant. */
class StatusTest extends ServerTest {

    /**
     * Fay is op and may target others. Finn is not, so his own /fly is refused. "Nobody" never
     * joined, which gives the not-found reply.
     */
    @Test
    void flyTogglesForSelfAndOthers() {
        List<String> out = run("join Fay", "join Finn", "op Fay", "Fay: /fly", "Fay: /fly Finn", "Fay: /fly Nobody", "Finn: /fly");
        assertTrue(any(out, "[Fay] movement fly=Allowed"), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Flying enabled for Finn."), out.toString());
        assertTrue(any(out, "[Finn] movement fly=Allowed"), out.toString());
        assertTrue(any(out, "[Fay] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Finn] You do not have permission"), out.toString());
        // Only the /fly Finn line touched Finn, so the manager must now report fly for his id.
        assertTrue(FlyStatusManager.getInstance().hasFly(Host.uuidOf("Finn")));

        // A script line without a "Name:" prefix runs as the console, whose replies carry the
        // [console] tag. A second /fly on Finn switches fly back off.
        out = run("/fly Finn");
        assertTrue(any(out, "[Finn] movement fly=Disabled"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Flying disabled for Finn."), out.toString());
        assertFalse(FlyStatusManager.getInstance().hasFly(Host.uuidOf("Finn")));
    }

    @Test
    void flyAndGodAreKeptInAnotherWorld() {
        // Fly and god are enabled in the default world before the move, so the checks after the
        // teleport show that both survive a change of world.
        run("world nether", "join Wes", "op Wes", "Wes: /fly", "Wes: /god");
        // The bare "pos Wes" reads the position after the drop from 70, so it reports the ground
        // spot.
        List<String> out = run("pos Wes 5 70 5 nether", "damage Wes 5", "pos Wes");
        assertTrue(any(out, "[Wes] teleported to nether 5.00 70.00 5.00"), out.toString());
        assertTrue(any(out, "[Wes] teleported to nether 5.50 64.00 5.50"), out.toString()); // lands on the ground there
        assertTrue(any(out, "[Wes] pos nether 5.50 64.00 5.50"), out.toString());
        assertTrue(any(out, "[Wes] movement fly=Allowed"), out.toString());
        // The 5 damage is dealt after the world change, and god mode must still block all of it.
        assertTrue(any(out, "[Wes] no damage taken"), out.toString());
    }

    @Test
    void flySpeedNeedsFlyAndARangeAndResets() {
        // Neither player can fly yet, so both the self form and the other-player form are refused
        // before any range check.
        List<String> out = run("join Sol", "join Sam", "op Sol", "Sol: /flyspeed 3", "Sol: /flyspeed 2 Sam");
        assertTrue(any(out, "[Sol] [EssentialsPlus] You must be able to fly to change your fly speed."), out.toString());
        assertTrue(any(out, "[Sol] [EssentialsPlus] Sam is not able to fly."), out.toString());

        // The number maps onto the movement values at ten times its size: 3 gives 30.0 on both
        // axes and 2.5 gives 25.0, so decimals are accepted. 16 lies outside 0 to 15 and gets the
        // range message.
        out = run("Sol: /fly", "Sol: /fly Sam", "Sol: /flyspeed 3", "Sol: /flyspeed 16", "Sol: /flyspeed 2.5 Sam");
        // baseSpeed 5.5 and jumpForce 11.8 are the untouched walking values, the same ones that
        // come back when a freeze is lifted below.
        assertTrue(any(out, "[Sol] movement fly=Allowed baseSpeed=5.5 jumpForce=11.8 horizontalFlySpeed=30.0 verticalFlySpeed=30.0"), out.toString());
        assertTrue(any(out, "[Sol] [EssentialsPlus] Your fly speed is now 3."), out.toString());
        assertTrue(any(out, "[Sol] [EssentialsPlus] The fly speed must be between 0 and 15."), out.toString());
        assertTrue(any(out, "[Sam] movement fly=Allowed baseSpeed=5.5 jumpForce=11.8 horizontalFlySpeed=25.0 verticalFlySpeed=25.0"), out.toString());
        assertTrue(any(out, "[Sam] [EssentialsPlus] Sol set your fly speed to 2.5."), out.toString());

        // Cid never ran /fly, so only the Creative game mode lets this change through.
        out = run("join Cid", "op Cid", "Cid: /gmc", "Cid: /flyspeed 3"); // a player in Creative may change it without /fly
        assertTrue(any(out, "[Cid] Game mode of Cid set to Creative."), out.toString());
        assertTrue(any(out, "[Cid] [EssentialsPlus] Your fly speed is now 3."), out.toString());

        // "reset" stands in place of a number and gives back the factor of one, 10.0 on both axes.
        // Sol still has fly, so the reset shows up as a movement line.
        out = run("Sol: /flyspeed reset");
        assertTrue(any(out, "[Sol] movement fly=Allowed baseSpeed=5.5 jumpForce=11.8 horizontalFlySpeed=10.0 verticalFlySpeed=10.0"), out.toString());
        assertTrue(any(out, "[Sol] [EssentialsPlus] Your fly speed has been reset."), out.toString());
    }

    @Test
    void freecamTogglesForSelfAndOthers() {
        // Each player switched on gets a SetFlyCameraMode packet, whether Cam switched them on for
        // himself or for another player.
        List<String> out = run("join Cam", "join Cleo", "op Cam", "Cam: /freecam", "Cam: /freecam Cleo", "Cam: /freecam Nobody");
        assertTrue(any(out, "[Cam] packet SetFlyCameraMode"), out.toString());
        assertTrue(any(out, "[Cam] [EssentialsPlus] Freecam enabled."), out.toString());
        assertTrue(any(out, "[Cleo] packet SetFlyCameraMode"), out.toString());
        assertTrue(any(out, "[Cam] [EssentialsPlus] Freecam enabled for Cleo."), out.toString());
        assertTrue(any(out, "[Cam] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(FreecamListener.isInFreecam(Host.uuidOf("Cleo")));

        // A second self /freecam switches Cam off, and the listener then reports him as out of
        // freecam.
        out = run("Cam: /freecam");
        assertTrue(any(out, "[Cam] [EssentialsPlus] Freecam disabled."), out.toString());
        assertFalse(FreecamListener.isInFreecam(Host.uuidOf("Cam")));
    }

    @Test
    void freezeIsKeptAcrossARejoinAndFreezeAllToggles() {
        // Freezing sets baseSpeed and jumpForce to zero. Fly stays Disabled because Ivan never had
        // it.
        List<String> out = run("join Ida", "join Ivan", "op Ida", "Ida: /freeze Ivan");
        assertTrue(any(out, "[Ivan] movement fly=Disabled baseSpeed=0.0 jumpForce=0.0"), out.toString());
        assertTrue(any(out, "[Ivan] [EssentialsPlus] You have been frozen."), out.toString());
        // The frozen flag is also kept on the User record, not only in FreezeManager.
        User ivan = EssentialsPlus.getUserManager().getUserIfExists(Host.uuidOf("Ivan"));
        assertTrue(ivan.isFrozen());

        // The same zeroed movement line after a quit and a join shows that the freeze is applied
        // again on join.
        out = run("quit Ivan", "join Ivan");
        assertTrue(any(out, "[Ivan] movement fly=Disabled baseSpeed=0.0 jumpForce=0.0"), out.toString());

        // A second /freeze on the same player toggles it off and restores 5.5 and 11.8.
        out = run("Ida: /freeze Ivan", "Ida: /freeze Nobody");
        assertTrue(any(out, "[Ivan] movement fly=Disabled baseSpeed=5.5 jumpForce=11.8"), out.toString());
        assertTrue(any(out, "[Ivan] [EssentialsPlus] You are no longer frozen."), out.toString());
        assertTrue(any(out, "[Ida] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertFalse(FreezeManager.getInstance().isFrozen(Host.uuidOf("Ivan")));

        // "all" includes the player who sends it, so Ida freezes herself as well as Ivan.
        out = run("Ida: /freeze all");
        assertTrue(any(out, "[Ida] [EssentialsPlus] Toggled freeze for all players."), out.toString());
        assertTrue(FreezeManager.getInstance().isFrozen(Host.uuidOf("Ida")));
        assertTrue(FreezeManager.getInstance().isFrozen(Host.uuidOf("Ivan")));
        // Ida's second "all" unfreezes both. The console form then answers that player Console was
        // not found, and the checks after it show that both stay unfrozen.
        out = run("Ida: /freeze all", "/freeze all");
        assertFalse(FreezeManager.getInstance().isFrozen(Host.uuidOf("Ida")));
        assertFalse(FreezeManager.getInstance().isFrozen(Host.uuidOf("Ivan")));
        assertTrue(any(out, "[console] [EssentialsPlus] Player Console was not found."), out.toString());
    }

    @Test
    void godTakesNoDamageEvenAfterARejoinAndHealRestoresHealth() {
        // Gwen has 70.0 left after 30 damage, so players start at 100. The second /god Gwen turns
        // her god mode off, so only the last hit lands.
        List<String> out = run("join Gil", "join Gwen", "op Gil", "pos Gil 300 64 300", "pos Gwen 305 64 300",
                "Gil: /god", "damage Gil 5", "Gil: /god Gwen", "damage Gwen 5", "Gil: /god Gwen", "damage Gwen 30");
        assertTrue(any(out, "[Gil] [EssentialsPlus] God mode enabled."), out.toString());
        assertTrue(any(out, "[Gil] no damage taken"), out.toString());
        assertTrue(any(out, "[Gwen] no damage taken"), out.toString());
        assertTrue(any(out, "[Gil] [EssentialsPlus] God mode disabled for Gwen."), out.toString());
        assertTrue(any(out, "[Gwen] took 30.0 damage, health 70.0"), out.toString());

        // Gil's god mode holds across a quit and join. His position is set again before the hit.
        out = run("quit Gil", "join Gil", "pos Gil 300 64 300", "damage Gil 5");
        assertTrue(any(out, "[Gil] no damage taken"), out.toString());

        // /heal Gwen brings her from 70 back to full, so the next 5 damage leaves 95.0. Gwen has
        // no permission for her own /heal.
        out = run("Gil: /heal Gwen", "damage Gwen 5", "Gwen: /heal", "Gil: /heal Nobody");
        assertTrue(any(out, "[Gil] [EssentialsPlus] You healed Gwen."), out.toString());
        assertTrue(any(out, "[Gwen] took 5.0 damage, health 95.0"), out.toString());
        assertTrue(any(out, "[Gwen] You do not have permission"), out.toString());
        assertTrue(any(out, "[Gil] [EssentialsPlus] Player Nobody was not found."), out.toString());

        // Gil's /god turns his god mode off, so the 20 damage lands. After /heal all, both players
        // are back at 100 and drop to 99.0 after 1 damage. From the console, /heal all is answered
        // as /freeze all is, with player Console not found.
        out = run("Gil: /god", "damage Gil 20", "damage Gwen 20", "Gil: /heal all", "damage Gil 1", "damage Gwen 1", "/heal all");
        assertTrue(any(out, "[Gil] [EssentialsPlus] All players have been healed."), out.toString());
        assertTrue(any(out, "[Gil] took 1.0 damage, health 99.0"), out.toString());
        assertTrue(any(out, "[Gwen] took 1.0 damage, health 99.0"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Player Console was not found."), out.toString());
    }

    @Test
    void vanishHidesFromListAndFakesQuitAndJoin() {
        // Vera gets the list permission but is not op. When Vic vanishes she sees a quit line for
        // him and a packet that removes him from the player list.
        List<String> out = run("join Vic", "join Vera", "op Vic", "perm Vera essentialsplus.list", "Vic: /vanish", "Vera: /list", "Vic: /list");
        assertTrue(any(out, "[Vera] [-] Vic left the server"), out.toString());
        assertTrue(any(out, "[Vera] packet RemoveFromServerPlayerList"), out.toString());
        assertTrue(any(out, "[Vic] [EssentialsPlus] You are now vanished."), out.toString());
        // Vera's /list leaves Vic out, while Vic's own list still shows him.
        assertFalse(listed(out, "Vera").contains("Vic"), out.toString());
        assertTrue(listed(out, "Vic").contains("Vic"), out.toString());

        // Unvanishing sends Vera the matching join line and add packet. When Vic vanishes Vera,
        // Vic in turn sees her quit line.
        out = run("Vic: /vanish", "Vic: /vanish Vera", "Vic: /vanish Nobody");
        assertTrue(any(out, "[Vera] [+] Vic joined the server"), out.toString());
        assertTrue(any(out, "[Vera] packet AddToServerPlayerList"), out.toString());
        assertTrue(any(out, "[Vic] [-] Vera left the server"), out.toString());
        assertTrue(any(out, "[Vic] [EssentialsPlus] Vera is now vanished."), out.toString());
        assertTrue(any(out, "[Vic] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertFalse(VanishManager.getInstance().isVanished(Host.uuidOf("Vic")));
        assertTrue(VanishManager.getInstance().isVanished(Host.uuidOf("Vera")));

        // At this point only Vera is vanished, so the newcomer Vince is expected to get a removal
        // packet as he joins. He then has no permission to vanish himself.
        out = run("join Vince", "Vince: /vanish");
        assertTrue(any(out, "[Vince] packet RemoveFromServerPlayerList"), out.toString());
        assertTrue(any(out, "[Vince] You do not have permission"), out.toString());
    }

    @Test
    void moonwalkTogglesForSelfAndOthers() {
        // Enabling moonwalk teleports Mo onto the spot he already stands on, 20 64 20. Mia is not
        // op and is refused.
        List<String> out = run("join Mo", "join Mia", "op Mo", "pos Mo 20 64 20", "Mo: /moonwalk", "Mo: /moonwalk Mia", "Mo: /moonwalk Nobody", "Mia: /moonwalk");
        assertTrue(any(out, "[Mo] [EssentialsPlus] Moonwalk enabled."), out.toString());
        assertTrue(any(out, "[Mo] teleported to default 20.00 64.00 20.00"), out.toString());
        assertTrue(any(out, "[Mo] [EssentialsPlus] Moonwalk enabled for Mia."), out.toString());
        assertTrue(any(out, "[Mo] [EssentialsPlus] Player Nobody was not found."), out.toString());
        assertTrue(any(out, "[Mia] You do not have permission"), out.toString());
        // Mia was switched on by Mo, so the listener reports her as moonwalking.
        assertTrue(MoonwalkListener.isInMoonwalk(Host.uuidOf("Mia")));

        out = run("Mo: /moonwalk");
        assertTrue(any(out, "[Mo] [EssentialsPlus] Moonwalk disabled."), out.toString());
        assertFalse(MoonwalkListener.isInMoonwalk(Host.uuidOf("Mo")));
    }

    /** The names after "Online players (n):" in the viewer's /list line. */
    private static String listed(List<String> out, String viewer) {
        // Takes the first /list reply addressed to the viewer, or an empty string when there is
        // none.
        String line = out.stream().filter(l -> l.startsWith("[" + viewer + "] [EssentialsPlus] Online players")).findFirst().orElse("");
        // The text from the colon of "):" onward is kept, so "... Online players (2): Vera, Vic"
        // yields ": Vera, Vic". With no match, indexOf gives -1, the start becomes 0, and the
        // empty string is returned.
        return line.substring(line.indexOf("):") + 1);
    }
}
