/*
 * Checks the inventory commands by giving items, running commands and reading inv dumps of a
 * player's hotbar and storage. The durability tests cannot wear items through a script step, so
 * wear changes the hotbar stack directly through onWorld. That helper runs on the world the player
 * is in and blocks the test until it is done. Each test joins its own players, so the op state and
 * items of one test do not affect another.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** /clearinventory, /disposal, /more, /repair and /repair all, with their other-player variants. */
class InventoryTest extends ServerTest {

    @Test
    void clearInventoryEmptiesHotbarAndStorage() {
        // Cody starts with stone in hotbar slot 0, which the first dump must show before the
        // clear.
        run("join Cora", "join Cody", "op Cora", "give Cody Rock_Stone 5", "give Cora Food_Bread 3");
        // Ten single sticks make some of them land in storage, so the clear is checked on storage
        // as well as the hotbar.
        for (int i = 0; i < 10; i++) {
            run("give Cody Ingredient_Stick 1");
        }
        List<String> out = run("inv Cody", "Cora: /clearinventory Cody", "inv Cody", "Cora: /clearinventory", "inv Cora",
                "Cora: /clearinventory Nobody", "Cody: /clearinventory");
        assertTrue(any(out, "[Cody] inventory: hotbar[0]=Rock_Stonex5"), out.toString());
        assertTrue(any(out, "storage[0]=Ingredient_Stickx2"), out.toString());
        assertTrue(any(out, "[Cora] [EssentialsPlus] Cleared the inventory of Cody."), out.toString());
        assertTrue(any(out, "[Cody] [EssentialsPlus] Your inventory has been cleared."), out.toString());
        // contains needs an exact line, so the dump must be empty after the colon, with no slot
        // left.
        assertTrue(out.contains("[Cody] inventory:"), out.toString());
        assertTrue(out.contains("[Cora] inventory:"), out.toString());
        assertTrue(any(out, "[Cora] [EssentialsPlus] Player Nobody was not found."), out.toString());
        // Cody is not op, so clearing his own inventory is refused.
        assertTrue(any(out, "[Cody] You do not have permission"), out.toString());
    }

    @Test
    void disposalDestroysWhatIsPutIn() {
        // put moves the stack from inventory slot 0 into window slot 2 of the opened Bench page.
        List<String> out = run("join Dan", "op Dan", "give Dan Rock_Stone 7", "Dan: /disposal", "put Dan 0 2", "inv Dan");
        assertTrue(any(out, "[Dan] page Bench with 1 window(s)"), out.toString());
        assertTrue(any(out, "[Dan] [EssentialsPlus] Disposal opened."), out.toString());
        // The slot holds nothing right after the put, so the seven stones are destroyed, not kept.
        assertTrue(any(out, "[Dan] put Rock_Stonex7 into window slot 2, which now holds nothing"), out.toString());
        assertTrue(out.contains("[Dan] inventory:"), out.toString());

        out = run("join Dina", "Dina: /disposal");
        // Dina is not op and has no permission for /disposal.
        assertTrue(any(out, "[Dina] You do not have permission"), out.toString());
    }

    @Test
    void moreFillsTheStackInHand() {
        // Mel and Max have small stacks in hand; Mina joins with an empty hand to reach the
        // no-item case.
        List<String> out = run("join Mel", "join Max", "op Mel", "give Mel Food_Bread 3", "give Max Rock_Stone 2",
                "Mel: /more", "Mel: /more Max", "inv Mel", "inv Max", "join Mina", "op Mina", "Mina: /more", "Mel: /more Nobody");
        assertTrue(any(out, "[Mel] [EssentialsPlus] The stack in your hand has been filled."), out.toString());
        // Bread goes from 3 to 25 here, while stone reaches 100 below, so each stack is filled to
        // its own item's limit.
        assertTrue(any(out, "[Mel] inventory: hotbar[0]=Food_Breadx25"), out.toString());
        assertTrue(any(out, "[Mel] [EssentialsPlus] Filled the stack in the hand of Max."), out.toString());
        assertTrue(any(out, "[Max] inventory: hotbar[0]=Rock_Stonex100"), out.toString());
        assertTrue(any(out, "[Mina] [EssentialsPlus] There is no item in hand."), out.toString());
        assertTrue(any(out, "[Mel] [EssentialsPlus] Player Nobody was not found."), out.toString());
    }

    @Test
    void repairRestoresDurabilityInHandOrEverywhere() {
        // Both players get the sword in hotbar slot 0, which is the hand, and the pickaxe in slot
        // 1.
        run("join Rex", "join Ria", "op Rex", "give Rex Weapon_Sword_Iron", "give Rex Tool_Pickaxe_Iron", "give Ria Weapon_Sword_Iron",
                "give Ria Tool_Pickaxe_Iron");
        // Rex's sword drops to 50 and pickaxe to 10; Ria's to 20 and 30.
        wear("Rex", 0, 50);
        wear("Rex", 1, 10);
        wear("Ria", 0, 20);
        wear("Ria", 1, 30);
        // The first /repair fixes only the sword in hand (200/200) and leaves the pickaxe at
        // 10/300; the second finds the hand item already full.
        List<String> out = run("Rex: /repair", "inv Rex", "Rex: /repair");
        assertTrue(any(out, "[Rex] [EssentialsPlus] The item in your hand has been repaired."), out.toString());
        assertTrue(any(out, "[Rex] inventory: hotbar[0]=Weapon_Sword_Ironx1(200/200) hotbar[1]=Tool_Pickaxe_Ironx1(10/300)"), out.toString());
        assertTrue(any(out, "[Rex] [EssentialsPlus] There is no repairable item in hand."), out.toString());

        // The first repair all counts only the pickaxe, since the sword is full; the second finds
        // nothing. For Ria the hand repair fixes the sword, so repair all then counts one item.
        out = run("Rex: /repair all", "Rex: /repair all", "Rex: /repair Ria", "Rex: /repair all Ria", "inv Ria", "Rex: /repair all Nobody");
        assertTrue(any(out, "[Rex] [EssentialsPlus] Repaired 1 item(s)."), out.toString());
        assertTrue(any(out, "[Rex] [EssentialsPlus] No items need repairing."), out.toString());
        assertTrue(any(out, "[Rex] [EssentialsPlus] Repaired the item in the hand of Ria."), out.toString());
        assertTrue(any(out, "[Rex] [EssentialsPlus] Repaired 1 item(s) of Ria."), out.toString());
        assertTrue(any(out, "[Ria] inventory: hotbar[0]=Weapon_Sword_Ironx1(200/200) hotbar[1]=Tool_Pickaxe_Ironx1(300/300)"), out.toString());
        assertTrue(any(out, "[Rex] [EssentialsPlus] Player Nobody was not found."), out.toString());
    }

    /** Wears the hotbar item in the slot down to the durability (as use would). */
    private static void wear(String name, int slot, double durability) {
        // The action returns null only because onWorld needs a result value.
        onWorld(name, ref -> {
            ItemContainer hotbar = ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getInventory();
            ItemStack stack = hotbar.getItemStack((short) slot);
            // The current stack is passed along with its replacement, built by withDurability with
            // the new value.
            hotbar.replaceItemStackInSlot((short) slot, stack, stack.withDurability(durability));
            return null;
        });
    }

    /**
     * Runs the action with the player's entity reference on the executor of the player's world,
     * then blocks the test thread on join until it has run and returns its result.
     */
    private static <T> T onWorld(String name, java.util.function.Function<Ref<EntityStore>, T> action) {
        PlayerRef playerRef = server.player(name);
        java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
        Universe.get().getWorld(playerRef.getWorldUuid()).execute(() -> result.complete(action.apply(playerRef.getReference())));
        return result.join();
    }
}
