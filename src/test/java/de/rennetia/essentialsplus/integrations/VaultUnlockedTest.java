/*
 * Runs with VaultUnlocked. The order annotations put the test with the EssentialsPlus economy on
 * before the test that turns it off in the config and restarts. The first test has another plug-in
 * deposit and withdraw through VaultUnlocked, then expects /money to show the result. The second
 * expects the admin shop to pay and charge through a separate VaultUnlocked economy and /money to
 * be unregistered.
 */
package de.rennetia.essentialsplus.integrations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.rennetia.essentialsplus.ServerTest;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@ServerTest.StartWith("vault")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VaultUnlockedTest extends ServerTest {

    @Test
    @Order(1)
    void anotherPluginChangesBalancesThroughVaultUnlocked() {
        joinWithBalance("Vera", 100);
        // 100 + 50 = 150, then 150 - 30 = 120; withdrawing 1000 from 120 fails and leaves 120.
        List<String> out = run("vault deposit Vera 50", "vault withdraw Vera 30", "vault withdraw Vera 1000", "vault balance Vera");
        assertTrue(any(out, "VaultUnlocked (EssentialsPlus) deposit Vera 50: SUCCESS, balance 150.0"), out.toString());
        assertTrue(any(out, "withdraw Vera 30: SUCCESS, balance 120.0"), out.toString());
        assertTrue(any(out, "withdraw Vera 1000: FAILURE, balance 120.0 (Insufficient balance)"), out.toString());
        assertTrue(any(out, "balance Vera: 120.0"), out.toString());
        out = runUntil("Your balance", "op Vera", "Vera: /money");
        assertTrue(any(out, "[Vera] [EssentialsPlus] Your balance: 120.00$"), out.toString());
    }

    @Test
    @Order(2)
    void economyDisabledUsesVaultUnlockedsEconomy() throws Exception {
        editConfig(c -> c.getAsJsonObject("economy").addProperty("enabled", false));
        restart();
        // Walt gets 10 stone; the shop entry buys at 5 and sells at 2.
        run("join Walt", "op Walt", "give Walt Rock_Stone 10", "Walt: /adminshop add --buyprice 5 --sellprice 2");
        List<String> out = runUntil("Sold 4x", "Walt: /adminshop sell --amount 4");
        // Selling 4 at 2 each pays 8.
        assertTrue(any(out, "Sold 4x Rock_Stone for 8.00 coins. Your balance: 8.00 coins"), out.toString());
        assertTrue(any(run("vault balance Walt"), "VaultUnlocked (MemoryEconomy) balance Walt: 8.0"));
        out = runUntil("enough money", "Walt: /adminshop buy Rock_Stone --amount 3");
        // Buying 3 at 5 costs 15; against a balance of 8, that leaves 7 short.
        assertTrue(any(out, "You need 7.00 coins more"), out.toString());
        // With the EssentialsPlus economy disabled, /money is expected to be unknown.
        assertTrue(any(run("Walt: /money"), "Unknown command: money"));
    }
}
