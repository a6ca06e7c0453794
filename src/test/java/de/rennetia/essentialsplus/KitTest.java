/*
 * Drives a test server through scripted console, chat, click and inventory lines, then checks the
 * lines it prints and the kit files it writes under kits/. Each test first sets up players,
 * operator status and permission nodes with run, then looks for expected lines in the collected
 * output with any. Inside one run call the steps take effect in the order given, so a claim placed
 * after a perm line already has that permission. Cooldowns are checked through the minutes left,
 * rounded down, and persistence through restart, after which the stored kits and claims must still
 * apply.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Kits: /kitcreate, /kit <name>, /kit and /kitlist pages, /kit <name> <player>, /kit all, /kitdelete; kits kept in kits/. */
class KitTest extends ServerTest {

    /**
     * Creates kits from the operator's inventory, then claims them as a player whose permissions
     * are added step by step: the self node alone is refused, and each kit also needs its own
     * essentialsplus.kit.<name> node.
     */
    @Test
    void kitCreateAndClaimWithPermissionCooldownAndOneTime() throws Exception {
        // "soon" is no duration, so no file is written for broken; "Starter" is refused as a
        // duplicate of "starter" although only the case differs, so kit names are compared without
        // case.
        List<String> out = run("join Kira", "join Kurt", "op Kira", "give Kira Rock_Stone 5", "give Kira Weapon_Sword_Iron",
                "Kira: /kitcreate starter 1h", "Kira: /kitcreate once onetime", "Kira: /kitcreate broken soon", "Kira: /kitcreate Starter 2h");
        assertTrue(any(out, "[Kira] [EssentialsPlus] Kit starter created from your inventory."), out.toString());
        assertTrue(any(out, "[Kira] [EssentialsPlus] Kit once created from your inventory."), out.toString());
        assertTrue(any(out, "[Kira] [EssentialsPlus] Invalid time format."), out.toString());
        assertTrue(any(out, "[Kira] [EssentialsPlus] A kit named Starter already exists."), out.toString());
        // A cooldown is stored in milliseconds: 1h becomes 60 × 60 × 1000 = 3600000, while onetime
        // is stored as -1.
        assertTrue(Files.readString(dataFile("kits/starter.json")).contains("\"cooldown\": 3600000"));
        assertTrue(Files.readString(dataFile("kits/once.json")).contains("\"cooldown\": -1"));
        assertFalse(Files.exists(dataFile("kits/broken.json")));

        out = run("perm Kurt essentialsplus.kit.self", "Kurt: /kit starter", "perm Kurt essentialsplus.kit.starter",
                "Kurt: /kit starter", "inv Kurt", "Kurt: /kit starter", "Kurt: /kit nosuch");
        assertTrue(any(out, "[Kurt] [EssentialsPlus] You do not have permission to use the kit starter."), out.toString());
        assertTrue(any(out, "[Kurt] [EssentialsPlus] You received the kit starter."), out.toString());
        // The kit items land in the hotbar slots they were taken from, and the sword keeps its
        // durability of 200/200.
        assertTrue(any(out, "[Kurt] inventory: hotbar[0]=Rock_Stonex5 hotbar[1]=Weapon_Sword_Ironx1(200/200)"), out.toString());
        // The repeat claim comes seconds after the first, so 1h minus the elapsed time shows as
        // 59m.
        assertTrue(any(out, "[Kurt] [EssentialsPlus] You can claim this kit again in 59m"), out.toString());
        assertTrue(any(out, "[Kurt] [EssentialsPlus] Kit nosuch was not found."), out.toString());
        // Claims are recorded inside the kit's own file under the claimer's UUID.
        assertTrue(Files.readString(dataFile("kits/starter.json")).contains(Host.uuidOf("Kurt").toString()));

        // Holding essentialsplus.kitbypas.starter, spelled as here, lets the starter claim go
        // through during its cooldown; the one-time kit is refused on its second claim.
        out = run("perm Kurt essentialsplus.kit.once", "Kurt: /kit once", "Kurt: /kit once", "perm Kurt essentialsplus.kitbypas.starter",
                "Kurt: /kit starter", "inv Kurt");
        assertTrue(any(out, "[Kurt] [EssentialsPlus] You received the kit once."), out.toString());
        assertTrue(any(out, "[Kurt] [EssentialsPlus] You have already claimed the kit once."), out.toString());
        // Hotbar slots 0 and 1 still hold the first claim, so the next two claims go to storage:
        // their stones stack to 5 + 5 = 10 in storage[0], while each sword takes its own slot.
        assertTrue(any(out, "storage[0]=Rock_Stonex10 storage[1]=Weapon_Sword_Ironx1(200/200) storage[2]=Weapon_Sword_Ironx1(200/200)"), out.toString());
    }

    /**
     * The kit page lists only the kits the viewer may claim and only the buttons the viewer may
     * use, and a click the page does not send is refused instead of acted on.
     */
    @Test
    void kitPageClaimsAndDeletes() throws Exception {
        run("join Lou", "join Lea", "op Lou", "give Lou Food_Bread 4", "Lou: /kitcreate food 10m", "Lou: /kitcreate snack 10m",
                "perm Lea essentialsplus.kitlist", "perm Lea essentialsplus.kit.self", "perm Lea essentialsplus.kit.food");
        List<String> out = run("Lea: /kitlist", "click Lea DeleteKitName=food", "click Lea KitName=snack", "click Lea KitName=food", "inv Lea");
        assertTrue(any(out, "[Lea] page Pages/EssentialsPlus_kit.ui"), out.toString());
        assertTrue(any(out, "[Lea]   #KitGroup[0] #KitName = food"), out.toString());
        // snack is left out because the viewer lacks essentialsplus.kit.snack.
        assertFalse(any(out, "#KitName = snack"), out.toString());
        // No delete button is offered to this viewer, so a delete click for food is refused; the
        // kit's file still exists at the end of the test.
        assertTrue(any(out, "[Lea] click refused: nothing on the page sends {DeleteKitName=food}"), out.toString());
        assertTrue(any(out, "[Lea] click refused: nothing on the page sends {KitName=snack}"), out.toString());
        assertTrue(any(out, "[Lea] [EssentialsPlus] You received the kit food."), out.toString());
        // A successful claim from the page closes it.
        assertTrue(any(out, "[Lea] page closed"), out.toString());
        assertTrue(any(out, "[Lea] inventory: hotbar[0]=Food_Breadx4"), out.toString());

        out = run("Lea: /kit", "click Lea KitName=food");
        // With the 10m cooldown running, the row shows the time left (9m after a few seconds) and
        // sends no claim, so the same click is now refused.
        assertTrue(any(out, "#KitCooldown = Available in 9m"), out.toString());
        assertTrue(any(out, "[Lea] click refused: nothing on the page sends {KitName=food}"), out.toString());

        out = run("Lou: /kit", "click Lou DeleteKitName=snack", "click Lou DeleteKitName=snack");
        // Deleting takes two clicks: the first only turns the button label into Confirm, the
        // second removes the kit and its file.
        assertTrue(any(out, "#DeleteLabel = Confirm"), out.toString());
        assertTrue(any(out, "[Lou] [EssentialsPlus] Kit snack deleted."), out.toString());
        assertFalse(Files.exists(dataFile("kits/snack.json")));
        assertTrue(Files.exists(dataFile("kits/food.json")));
    }

    /**
     * Gives a kit to another player, to everyone, and to a player without room.
     */
    @Test
    void kitForAnotherPlayerAndForAllAndAFullInventory() {
        run("join Nia", "join Ned", "op Nia", "give Nia Plant_Fruit_Apple 3", "Nia: /kitcreate fruit once", "Nia: /kit fruit");
        // The one-time kit the giver already claimed is handed to another player twice in a row,
        // and an unknown name gets a not-found reply.
        List<String> out = run("Nia: /kit fruit Ned", "Nia: /kit fruit Ned", "Nia: /kit fruit Nobody", "inv Ned");
        assertTrue(any(out, "[Nia] [EssentialsPlus] Gave the kit fruit to Ned."), out.toString());
        assertTrue(any(out, "[Ned] [EssentialsPlus] You received the kit fruit."), out.toString());
        assertTrue(any(out, "[Nia] [EssentialsPlus] Player Nobody was not found."), out.toString());
        // The first copy fills hotbar[0]; the second goes to storage[0] instead of stacking onto
        // the hotbar apples.
        assertTrue(any(out, "[Ned] inventory: hotbar[0]=Plant_Fruit_Applex3 storage[0]=Plant_Fruit_Applex3"), out.toString());

        // From the console, all is followed by the kit name; the same command from a player
        // without the permission gets the plain refusal.
        out = run("/kit all fruit", "inv Ned", "Ned: /kit all fruit");
        assertTrue(any(out, "[console] [EssentialsPlus] Gave the kit fruit to all players."), out.toString());
        assertTrue(any(out, "[Nia] [EssentialsPlus] You received the kit fruit."), out.toString());
        // The third copy stacks onto the storage apples: 3 + 3 = 6.
        assertTrue(any(out, "[Ned] inventory: hotbar[0]=Plant_Fruit_Applex3 storage[0]=Plant_Fruit_Applex6"), out.toString());
        assertTrue(any(out, "[Ned] You do not have permission"), out.toString());

        // After 45 gives of 100 sticks the target has no room left, and the refusal goes to the
        // giver rather than the target.
        for (int i = 0; i < 45; i++) {
            run("give Ned Ingredient_Stick 100");
        }
        out = run("Nia: /kit fruit Ned");
        assertTrue(any(out, "[Nia] [EssentialsPlus] You do not have enough free inventory space for this kit."), out.toString());
    }

    /**
     * Kits and claims are kept across restarts, and kit names are matched without case when
     * claiming and deleting.
     */
    @Test
    void kitsAndClaimsAreKeptAcrossARestartAndKitDeleteRemovesTheFile() throws Exception {
        run("join Otto", "join Opal", "op Otto", "give Otto Food_Bread 2", "Otto: /kitcreate Tools 10m",
                "perm Opal essentialsplus.kit.self", "perm Opal essentialsplus.kit.tools", "Opal: /kit Tools");
        restart();
        // After the restart players must join again and the operator is opped again; the lowercase
        // name finds the kit created as Tools, and the claim made before the restart still holds
        // it on cooldown.
        List<String> out = run("join Otto", "join Opal", "op Otto", "Opal: /kit tools", "Otto: /kitdelete tools", "Otto: /kitdelete tools");
        assertTrue(any(out, "[Opal] [EssentialsPlus] You can claim this kit again in 9m"), out.toString());
        assertTrue(any(out, "[Otto] [EssentialsPlus] Kit tools deleted."), out.toString());
        assertTrue(any(out, "[Otto] [EssentialsPlus] Kit tools was not found."), out.toString());
        // The file named with the kit's original case is gone.
        assertFalse(Files.exists(dataFile("kits/Tools.json")));

        restart();
        // A second restart shows that the deletion was written to disk and does not come back.
        out = run("join Otto", "op Otto", "Otto: /kit Tools");
        assertTrue(any(out, "[Otto] [EssentialsPlus] Kit Tools was not found."), out.toString());
    }
}
