/*
 * Checks the admin shop's commands and its page by joining an op with a set balance, giving items
 * so they are held, and driving add, remove, list, buy, sell and sellall. Prices are taken for the
 * held item, written to adminshop.json in the data folder, and read back through
 * EssentialsPlus.getAdminShopManager. Steps that move money wait with runUntil for the text of
 * their result message, and final balances are read through EconomyAPI. The page test sends click
 * events with action fields and reads the UI values the page sets in its output.
 */
package de.rennetia.essentialsplus.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.ServerTest;
import standin.Host;

/** /adminshop: add, remove, list, buy, sell, sellall and the shop page. */
class AdminShopTest extends ServerTest {

    /** Joins an op with the given balance. */
    private static void joinOp(String name, int balance) {
        joinWithBalance(name, balance);
        run("op " + name);
    }

    @Test
    void addListAndRemoveItemsInHand() throws Exception {
        joinOp("Bea", 0);
        // The first add runs with an empty hand. After the bread is given, the test tries a
        // missing price, a sell price above the buy price, and finally a valid pair.
        List<String> out = run("Bea: /adminshop add --buyprice 5", "give Bea Food_Bread 10",
            "Bea: /adminshop add", "Bea: /adminshop add --buyprice 2 --sellprice 3",
            "Bea: /adminshop add --buyprice 5 --sellprice 2");
        assertTrue(any(out, "[Bea] [EssentialsPlus] You must hold an item in your hand."), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] Give a price: --buyprice, --sellprice or --buyAndSellPrice."), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] The sell price cannot be higher than the buy price."), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] Added Food_Bread to the shop (buy: 5.00, sell: 2.00)."), out.toString());
        // The new entry is in adminshop.json, keyed by its item id, as soon as the add returns.
        assertTrue(Files.readString(dataFile("adminshop.json")).contains("\"Food_Bread\""));

        // The console's sellall is refused as player-only. Bea's sellall sells her bread, and the
        // sticks given afterwards are what her next add and both removes act on. --buyAndSellPrice
        // sets both prices to 0.5.
        out = run("/adminshop sellall", "Bea: /adminshop sellall", "give Bea Ingredient_Stick 5", "Bea: /adminshop add --buyAndSellPrice 0.5");
        assertTrue(any(out, "[console] This command can only be used by a player."), out.toString());
        out = run("/adminshop list");
        assertTrue(any(out, "[console] Food_Bread - buy: 5.00$, sell: 2.00$"), out.toString());
        assertTrue(any(out, "[console] Ingredient_Stick - buy: 0.50$, sell: 0.50$"), out.toString());

        // remove acts on the held item, so the second call finds the stick already gone. The
        // manager's null confirms it left the shop.
        out = run("Bea: /adminshop remove", "Bea: /adminshop remove");
        assertTrue(any(out, "[Bea] [EssentialsPlus] Removed Ingredient_Stick from the shop."), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] Ingredient_Stick is not in the shop."), out.toString());
        assertNull(EssentialsPlus.getAdminShopManager().getItem("Ingredient_Stick"));

        // With no sub-command, the console gets the help list.
        out = run("/adminshop");
        assertTrue(any(out, "[console] /adminshop remove - Remove the item in your hand"), out.toString());
        // essentialsplus.adminshop.use alone does not permit list.
        out = run("join Cas", "perm Cas essentialsplus.adminshop.use", "Cas: /adminshop list");
        assertTrue(any(out, "[Cas] You do not have permission"), out.toString());
    }

    @Test
    void buySellAndSellAllMoveItemsAndMoney() {
        joinOp("Dina", 20);
        // Dina starts at 20.00. Stone is priced buy 2 and sell 1, and sellall sells the one stone
        // for 1.00 to make 21.00. The pickaxe stays because the shop does not buy it.
        run("give Dina Rock_Stone 1", "Dina: /adminshop add --buyprice 2 --sellprice 1", "give Dina Tool_Pickaxe_Iron 1",
            "Dina: /adminshop sellall");
        // 6 x 2.00 = 12.00 from 21.00 leaves 9.00. The stones take hotbar slot 0, freed by the
        // sale, while the pickaxe keeps slot 1.
        List<String> out = runUntil("Bought", "Dina: /adminshop buy Rock_Stone --amount 6");
        assertTrue(any(out, "[Dina] [EssentialsPlus] Bought 6x Rock_Stone for 12.00$. Your balance: 9.00$"), out.toString());
        out = run("inv Dina");
        assertTrue(any(out, "[Dina] inventory: hotbar[0]=Rock_Stonex6 hotbar[1]=Tool_Pickaxe_Ironx1"), out.toString());

        // 5 x 2.00 = 10.00 against 9.00 is 1.00 short.
        out = runUntil("need", "Dina: /adminshop buy Rock_Stone --amount 5");
        assertTrue(any(out, "[Dina] [EssentialsPlus] You do not have enough money. You need 1.00$ more."), out.toString());
        // sell with no item name acts on the held stones, of which there are 6.
        out = run("Dina: /adminshop buy Tool_Pickaxe_Iron", "Dina: /adminshop buy Rock_Stone --amount 0",
            "Dina: /adminshop sell --amount 7");
        assertTrue(any(out, "[Dina] [EssentialsPlus] Tool_Pickaxe_Iron is not in the shop."), out.toString());
        assertTrue(any(out, "[Dina] [EssentialsPlus] The amount must be at least 1."), out.toString());
        assertTrue(any(out, "[Dina] [EssentialsPlus] You only have 6 of the 7 items."), out.toString());

        // 2 x 1.00 lifts 9.00 to 11.00.
        out = runUntil("Sold", "Dina: /adminshop sell --amount 2");
        assertTrue(any(out, "[Dina] [EssentialsPlus] Sold 2x Rock_Stone for 2.00$. Your balance: 11.00$"), out.toString());
        // The 4 stones left sell at 1.00 each, taking 11.00 to 15.00. runUntil waits for the
        // per-item line of the sale.
        out = runUntil("- 4x Rock_Stone", "Dina: /adminshop sellall");
        assertTrue(any(out, "[Dina] [EssentialsPlus] Sold 4 items of 1 kinds for 4.00$. Your balance: 15.00$"), out.toString());
        // Only the pickaxe is left, so sellall finds nothing to sell.
        out = run("inv Dina", "Dina: /adminshop sellall");
        assertTrue(any(out, "[Dina] inventory: hotbar[1]=Tool_Pickaxe_Ironx1"), out.toString());
        assertTrue(any(out, "[Dina] [EssentialsPlus] You have nothing the shop buys."), out.toString());
        assertEquals(15.0, EconomyAPI.getBalance("Dina").join());

        // a sale that would lift the balance past its maximum is refused, and the items stay
        EconomyAPI.setBalance("Dina", 999_999_999, "near the maximum").join();
        run("give Dina Rock_Stone 3");
        // 999,999,999 plus 3 stones at 1.00 passes the 1,000,000,000 maximum, so both sellall and
        // sell end in an economy error.
        out = runUntil("Economy error", "Dina: /adminshop sellall");
        out.addAll(runUntil("Economy error", "Dina: /adminshop sell"));
        out.addAll(run("inv Dina"));
        assertTrue(any(out, "[Dina] inventory: hotbar[0]=Rock_Stonex3 hotbar[1]=Tool_Pickaxe_Ironx1"), out.toString());
    }

    @Test
    void pageBuysSellsAndSearchesByClicks() {
        joinOp("Emil", 100);
        // Emil starts at 100.00 and sells the sword back at 30.00, making the 130.00 the page
        // shows. The apple is then added at buy 3, sell 1.
        run("give Emil Weapon_Sword_Iron 1", "Emil: /adminshop add --buyprice 40 --sellprice 30", "Emil: /adminshop sellall",
            "give Emil Plant_Fruit_Apple 1", "Emil: /adminshop add --buyprice 3 --sellprice 1");
        List<String> out = runUntil("page Pages/EssentialsPlus_adminshop.ui", "Emil: /adminshop");
        assertTrue(any(out, "#PlayerBalanceText = Your balance: 130.00$"), out.toString());

        // Selecting an item fills the detail panel, and set_amount sets the quantity used by the
        // buy and sell clicks.
        out = run("click Emil Action=select ItemId=Plant_Fruit_Apple", "click Emil Action=set_amount Amount=25");
        assertTrue(any(out, "#DetailBuyPriceValue = 3.00$"), out.toString());
        assertTrue(any(out, "#AmountValue = 25x"), out.toString());
        // 25 x 3.00 = 75.00 from 130.00 leaves 55.00.
        out = runUntil("Bought", "click Emil Action=buy");
        assertTrue(any(out, "[Emil] [EssentialsPlus] Bought 25x Plant_Fruit_Apple for 75.00$. Your balance: 55.00$"), out.toString());
        // Selling the same 25 at 1.00 adds 25.00, for 80.00.
        out = runUntil("Sold", "click Emil Action=sell");
        assertTrue(any(out, "[Emil] [EssentialsPlus] Sold 25x Plant_Fruit_Apple for 25.00$. Your balance: 80.00$"), out.toString());

        // SWORD matches Weapon_Sword_Iron regardless of case, and the apple's detail is no longer
        // shown.
        out = run("click Emil @SearchQuery=SWORD");
        assertTrue(any(out, "#DetailBuyPriceValue = 40.00$"), out.toString());
        assertFalse(any(out, "#DetailBuyPriceValue = 3.00$"), out.toString());
        out = run("click Emil @SearchQuery=zzz");
        assertTrue(any(out, "#EmptyStateText = No items match \"zzz\"."), out.toString());
        // The one apple used to register it remains, since the page bought and sold exactly 25.
        out = run("inv Emil");
        assertTrue(any(out, "Plant_Fruit_Applex1"), out.toString());
        assertEquals(80.0, EconomyAPI.getBalance("Emil").join());
    }
}
