/*
 * Checks the per-command prices read from config.json. Before any test runs, the empty commands
 * list in the data folder's config.json is replaced with prices for money, pay, adminshop sell and
 * adminshop sellall, and the server is restarted with that file. Each test joins players with set
 * balances and checks two things: a priced command takes its price once before it acts, and a
 * command whose price the balance cannot cover is refused without running.
 */
package de.rennetia.essentialsplus.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.ServerTest;
import standin.Host;

/** Command interception prices from config.json: charged once per use, refused when the balance is short. */
class CommandPriceTest extends ServerTest {

    @BeforeAll
    static void configurePrices() throws Exception {
        Path config = dataFile("config.json");
        String json = Files.readString(config);
        // Fails early when there is no empty list to replace, since replace would then leave the
        // file unchanged and the tests would run without prices.
        assertTrue(json.contains("\"commands\": []"), "no empty interception list in config.json");
        Files.writeString(config, json.replace("\"commands\": []", "\"commands\": ["
            + "{\"command\": \"money\", \"price\": 5},"
            + "{\"command\": \"pay\", \"price\": 2},"
            + "{\"command\": \"adminshop sell\", \"price\": 150},"
            + "{\"command\": \"adminshop sellall\", \"price\": 150}]"));
        // Restarts the server with the edited config.json in place.
        restart();
    }

    @Test
    void priceIsChargedOncePerUseAndRefusedWhenShort() {
        joinWithBalance("Finn", 12);
        // Finn's 12.00 pays the 5.00 price, leaving 7.00.
        List<String> out = runUntil("Your balance:", "perm Finn essentialsplus.money.view.self", "Finn: /money");
        assertTrue(any(out, "[Finn] [EssentialsPlus] Using this command cost you 5.00$."), out.toString());
        assertTrue(any(out, "[Finn] [EssentialsPlus] Your balance: 7.00$"), out.toString());
        // A second use leaves 2.00. The third needs 5.00, which is 3.00 more than Finn holds, so
        // it is refused, /money does not run, and 2.00 remains.
        runUntil("Your balance: 2.00$", "Finn: /money");
        out = run("Finn: /money");
        assertTrue(any(out, "[Finn] [EssentialsPlus] You cannot afford this command. You need 3.00$ more."), out.toString());
        assertFalse(any(out, "Your balance:"), out.toString());
        assertEquals(2.0, EconomyAPI.getBalance("Finn").join());

        // the console and holders of the infinite price reduction pay nothing
        runUntil("Balance of Finn", "/money Finn");
        // Gwen holds 1.00, below the 5.00 price, so only the reduction node lets her /money run
        // and charge nothing.
        joinWithBalance("Gwen", 1);
        out = runUntil("Your balance:", "perm Gwen essentialsplus.money.view.self",
            "perm Gwen essentialsplus.money.reduce.price.infinite", "Gwen: /money");
        assertTrue(any(out, "[Gwen] [EssentialsPlus] Your balance: 1.00$"), out.toString());
        assertFalse(any(out, "cost you"), out.toString());
    }

    @Test
    void payIsChargedItsPriceBeforeTheTransfer() {
        joinWithBalance("Hugo", 10);
        joinWithBalance("Ines", 0);
        // Hugo's 10.00 pays the 2.00 price, then sends 4.00, leaving 4.00.
        List<String> out = runUntil("[Ines] [EssentialsPlus] You received", "perm Hugo essentialsplus.money.send", "Hugo: /pay Ines 4");
        assertTrue(any(out, "[Hugo] [EssentialsPlus] Using this command cost you 2.00$."), out.toString());
        assertTrue(any(out, "[Hugo] [EssentialsPlus] You sent 4.00$ to Ines. Your balance: 4.00$"), out.toString());
        // This pay costs 2.00 + 1.00, leaving 1.00. Both following pays are then refused for the
        // 2.00 price, needing 1.00 more, so Hugo ends at 1.00 and Ines at 4.00 + 1.00 = 5.00.
        runUntil("[Ines] [EssentialsPlus] You received 1.00$", "Hugo: /pay Ines 1");
        out = run("Hugo: /pay Ines 1", "Hugo: /pay Ines 1");
        assertTrue(any(out, "[Hugo] [EssentialsPlus] You cannot afford this command. You need 1.00$ more."), out.toString());
        assertEquals(1.0, EconomyAPI.getBalance("Hugo").join());
        assertEquals(5.0, EconomyAPI.getBalance("Ines").join());
    }

    @Test
    void refusedSaleKeepsTheItems() {
        joinWithBalance("Jade", 100);
        // Jade, as op, registers bread at buy 5, sell 2.
        run("give Jade Food_Bread 6", "op Jade", "Jade: /adminshop add --buyprice 5 --sellprice 2");
        joinWithBalance("Karl", 10);
        // Karl's 10.00 against the 150 price is 140.00 short, so both sell and sellall are refused
        // and all six breads stay.
        List<String> out = run("give Karl Food_Bread 6", "perm Karl essentialsplus.adminshop.sell",
            "perm Karl essentialsplus.adminshop.sellall", "Karl: /adminshop sell --amount 2", "Karl: /adminshop sellall", "inv Karl");
        assertEquals(2, out.stream().filter(l -> l.contains("You need 140.00$ more.")).count(), out.toString());
        assertTrue(any(out, "[Karl] inventory: hotbar[0]=Food_Breadx6"), out.toString());

        // With exactly 150.00, the price leaves 0.00, and 2 x 2.00 for the bread brings the
        // balance to 4.00.
        EconomyAPI.setBalance(Host.uuidOf("Karl"), 150, "test").join();
        out = runUntil("Sold", "Karl: /adminshop sell --amount 2");
        assertTrue(any(out, "[Karl] [EssentialsPlus] Sold 2x Food_Bread for 4.00$. Your balance: 4.00$"), out.toString());
        out = run("inv Karl");
        assertTrue(any(out, "[Karl] inventory: hotbar[0]=Food_Breadx4"), out.toString());
    }
}
