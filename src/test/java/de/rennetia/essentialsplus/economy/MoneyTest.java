/*
 * Checks /money and its subs, /pay, the start balance, the balance limits and saved balances, all
 * through console and player commands. Joining players get a start balance of 100, which the tests
 * await before acting. Money changes are waited for with runUntil on the message they print or
 * with awaitBalance, and balance reads the current value. The last test restarts the server and
 * reads the balances back.
 */
package de.rennetia.essentialsplus.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.ServerTest;

/** /money and its subs, /pay, the start balance, balance limits and balances across a restart. */
class MoneyTest extends ServerTest {

    @Test
    void newPlayerGetsStartBalanceOnlyOnce() {
        run("join Nia", "perm Nia essentialsplus.money.view.self");
        // A new player is granted 100.00 on first join.
        awaitBalance("Nia", 100.0);
        List<String> out = runUntil("[Nia] [EssentialsPlus] Your balance:", "Nia: /money");
        assertTrue(any(out, "[Nia] [EssentialsPlus] Your balance: 100.00$"), out.toString());

        // After setting 0, a quit and rejoin do not grant the start balance again, so the short
        // wait still ends at 0.
        run("/money set Nia 0");
        awaitBalance("Nia", 0.0);
        run("quit Nia", "join Nia");
        sleep(300);
        assertEquals(0.0, balance("Nia"));
    }

    @Test
    void adminSubsAndViewChangeAndShowBalances() {
        // Olga is op and may view another player's balance. Quin joins later with no permissions
        // and is refused.
        run("join Olga", "join Pia", "op Olga");
        awaitBalance("Pia", 100.0);
        // 100 set to 250, +50 = 300, -20.5 = 279.50. Pia is told of each change too.
        List<String> out = runUntil("Set the balance of Pia", "/money set Pia 250");
        assertTrue(any(out, "[Pia] [EssentialsPlus] Your balance was set to 250.00$."), out.toString());
        out = runUntil("[Pia] [EssentialsPlus] 50.00$ was added", "/money add Pia 50");
        assertTrue(any(out, "[console] [EssentialsPlus] Added 50.00$ to Pia. New balance: 300.00$"), out.toString());
        out = runUntil("[Pia] [EssentialsPlus] 20.50$ was removed", "/money remove Pia 20.5");
        assertTrue(any(out, "[console] [EssentialsPlus] Removed 20.50$ from Pia. New balance: 279.50$"), out.toString());
        out = runUntil("Balance of Pia", "Olga: /money Pia");
        assertTrue(any(out, "[Olga] [EssentialsPlus] Balance of Pia: 279.50$"), out.toString());

        // mistakes the subs check: unknown player, amounts of zero or below, the limits (min 0, max 1e9)
        out = run("/money add Zzz 5", "/money add Pia 0", "/money set Pia -1");
        assertTrue(any(out, "Player Zzz was not found."), out.toString());
        assertEquals(2, out.stream().filter(l -> l.contains("The amount must be greater than zero.")).count(), out.toString());
        // Removing 300 from 279.50 would go below 0, and adding 999999999 would pass 1000000000,
        // so both are refused and 279.5 stays.
        out = runUntil("balance limit of 0.00$", "/money remove Pia 300");
        out.addAll(runUntil("balance limit of 1000000000.00$", "/money add Pia 999999999"));
        assertEquals(279.5, balance("Pia"));

        out = run("join Quin", "Quin: /money Pia");
        assertTrue(any(out, "[Quin] You do not have permission"), out.toString());
    }

    @Test
    void payAndSendMoveMoneyAndRefuseShortSender() {
        run("join Rosa", "join Sam", "perm Rosa essentialsplus.money.send");
        awaitBalance("Rosa", 100.0);
        awaitBalance("Sam", 100.0);
        // Rosa goes 100 - 30 - 20 = 50 and Sam 100 + 30 + 20 = 150. /money send moves money like
        // /pay.
        List<String> out = runUntil("[Sam] [EssentialsPlus] You received", "Rosa: /pay Sam 30");
        assertTrue(any(out, "[Rosa] [EssentialsPlus] You sent 30.00$ to Sam. Your balance: 70.00$"), out.toString());
        assertTrue(any(out, "[Sam] [EssentialsPlus] You received 30.00$ from Rosa."), out.toString());
        runUntil("[Rosa] [EssentialsPlus] You sent 20.00$", "Rosa: /money send Sam 20");
        assertEquals(50.0, balance("Rosa"));
        assertEquals(150.0, balance("Sam"));

        // 80 against Rosa's 50 is 30 short, and nothing is sent.
        out = runUntil("[Rosa] [EssentialsPlus] You do not have enough money", "Rosa: /pay Sam 80");
        assertTrue(any(out, "You need 30.00$ more."), out.toString());
        assertFalse(any(out, "You sent"), out.toString());
        // Paying oneself, a zero amount, an unknown name and the console's pay all leave the
        // balances as they were. The pause gives any stray transfer time to land before the
        // checks.
        out = run("Rosa: /pay Rosa 5", "Rosa: /pay Sam 0", "Rosa: /pay Zzz 5", "/pay Sam 5");
        assertTrue(any(out, "[Rosa] [EssentialsPlus] You cannot send money to yourself."), out.toString());
        assertTrue(any(out, "[Rosa] [EssentialsPlus] The amount must be greater than zero."), out.toString());
        assertTrue(any(out, "[Rosa] [EssentialsPlus] Player Zzz was not found."), out.toString());
        sleep(200);
        assertEquals(50.0, balance("Rosa"));
        assertEquals(150.0, balance("Sam"));
    }

    @Test
    void topListsRichestPlayersByPage() {
        // Top1 to Top11 get 11000 to 21000, so Top11 ranks first. With ten per page, Top2 ends
        // page 1 and Top1 opens page 2.
        for (int i = 1; i <= 11; i++) {
            joinWithBalance("Top" + i, 10000 + i * 1000);
        }
        awaitBalance("Top11", 21000.0);
        List<String> out = runUntil("#10 ", "/money top");
        assertTrue(any(out, "[console] [EssentialsPlus] #1 Top11 - 21000.00$"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] #10 Top2 - 12000.00$"), out.toString());
        assertTrue(any(out, "Use /money top --page 2 to see the next page."), out.toString());
        out = runUntil("#11 ", "/money top --page 2");
        assertTrue(any(out, "[console] [EssentialsPlus] #11 Top1 - 11000.00$"), out.toString());
        assertFalse(any(out, "#10 "), out.toString());
        out = runUntil("does not exist", "/money top --page 40");
        assertTrue(any(out, "Page 40 does not exist. There are 2 page(s)."), out.toString());
        // Top3, at 13000, ranks ninth and sees its own line marked (you).
        out = runUntil("(you)", "op Top3", "Top3: /money top");
        assertTrue(any(out, "[Top3] [EssentialsPlus] #9 Top3 - 13000.00$ (you)"), out.toString());
    }

    @Test
    void balancesSurviveARestart() throws Exception {
        run("join Tess", "join Ugo", "perm Tess essentialsplus.money.send");
        awaitBalance("Tess", 100.0);
        awaitBalance("Ugo", 100.0);
        run("/money set Tess 64.25"); // set and pay run on the economy's pool: the pay must see the set
        awaitBalance("Tess", 64.25);
        // Tess 64.25 - 4.25 = 60.00 and Ugo 104.25. Reading both after the restart shows they were
        // stored.
        runUntil("[Tess] [EssentialsPlus] You sent", "Tess: /pay Ugo 4.25");
        restart();
        List<String> out = runUntil("Balance of Ugo", "/money Tess", "/money Ugo");
        assertTrue(any(out, "[console] [EssentialsPlus] Balance of Tess: 60.00$"), out.toString());
        assertTrue(any(out, "[console] [EssentialsPlus] Balance of Ugo: 104.25$"), out.toString());
    }
}
