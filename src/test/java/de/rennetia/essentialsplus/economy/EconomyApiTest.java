/*
 * Calls EconomyAPI from test code the way a separate caller would: balance changes by UUID and by
 * name, transfers, the top list, currency formatting, failure causes, and BalanceChangeEvent
 * delivered through the server's event bus. Each economy call returns a CompletableFuture whose
 * result is read with join. Failures are unwrapped from the CompletionException so their exception
 * type can be checked. Players are joined with a balance of 100 first, so every test starts from
 * known numbers.
 */
package de.rennetia.essentialsplus.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.hypixel.hytale.server.core.HytaleServer;

import de.rennetia.essentialsplus.ServerTest;
import de.rennetia.essentialsplus.economy.exceptions.BalanceChangeCancelledException;
import de.rennetia.essentialsplus.economy.exceptions.BalanceLimitExceededException;
import de.rennetia.essentialsplus.economy.exceptions.PlayerNotFoundException;
import standin.Host;

/** EconomyAPI as another plug-in calls it, and BalanceChangeEvent reaching that plug-in's listener. */
class EconomyApiTest extends ServerTest {

    /**
     * join wraps an exceptional completion in CompletionException, and its cause is what the
     * economy failed with. The test fails if the future completes normally.
     */
    private static Throwable failure(CompletableFuture<?> future) {
        return assertThrows(CompletionException.class, future::join).getCause();
    }

    /** Joins the players and waits until each got the start balance of 100. */
    private static void joinWithStartBalance(String... names) {
        for (String name : names) {
            joinWithBalance(name, 100);
        }
    }

    @Test
    void balancesChangeTransferAndRankThroughTheApi() throws Exception {
        joinWithStartBalance("Vera", "Walt");
        UUID vera = Host.uuidOf("Vera");
        UUID walt = Host.uuidOf("Walt");
        assertTrue(EconomyAPI.isEnabled());
        // 50, then +25 = 75, -5 = 70, -10 = 60. hasBalance is true at exactly 60 and false just
        // above it.
        assertEquals(50.0, EconomyAPI.setBalance(vera, 50, "test").join());
        assertEquals(75.0, EconomyAPI.increaseBalance(vera, 25, "test").join());
        assertEquals(70.0, EconomyAPI.decreaseBalance("Vera", 5, "test").join());
        assertEquals(60.0, EconomyAPI.changeBalance(vera, -10, "test").join());
        assertTrue(EconomyAPI.hasBalance(vera, 60).join());
        assertFalse(EconomyAPI.hasBalance("Vera", 60.01).join());

        // Vera goes 60 - 20 + 5 = 45 and Walt 100 + 20 - 5 = 115.
        EconomyAPI.transferBalance(vera, walt, 20, "rent").join();
        EconomyAPI.transferBalance("Walt", "Vera", 5, "change").join();
        assertEquals(45.0, EconomyAPI.getBalance(vera).join());
        assertEquals(115.0, EconomyAPI.getBalance("Walt").join());
        // A transfer to oneself leaves the balance at 45.
        EconomyAPI.transferBalance(vera, vera, 10, "to herself").join();
        assertEquals(45.0, EconomyAPI.getBalance(vera).join());
        // eight name-based calls at once, more than the economy's threads: each must answer, and the economy go on
        List<CompletableFuture<Double>> calls = new ArrayList<>();
        // Eight tips of 1 take Walt from 115 to 123. The 10 s bound on get turns a stalled economy
        // into a timeout failure instead of a hang.
        for (int i = 0; i < 8; i++) {
            calls.add(EconomyAPI.increaseBalance("Walt", 1, "tip"));
        }
        CompletableFuture.allOf(calls.toArray(CompletableFuture[]::new)).get(10, TimeUnit.SECONDS);
        assertEquals(123.0, EconomyAPI.getBalance(walt).join());
        EconomyAPI.setBalance(walt, 5_000_000, "rich").join();
        EconomyAPI.setBalance(vera, 4_000_000, "rich").join();
        // The map's keys come in rank order, so the richer Walt comes before Vera.
        assertEquals(List.of(walt, vera), new ArrayList<>(EconomyAPI.getTopBalances(1, 2).join().keySet()));
        assertEquals(List.of(vera), new ArrayList<>(EconomyAPI.getTopBalances(2, 2).join().keySet()));

        // Two decimals, then the symbol, with no grouping separator.
        assertEquals("1234.50$", EconomyAPI.formatCurrency(1234.5));
        assertEquals("$", EconomyAPI.getCurrencySymbol());
        assertEquals("Dollar", EconomyAPI.getCurrencyNameSingular());
        assertEquals("Dollars", EconomyAPI.getCurrencyNamePlural());
    }

    @Test
    void failuresNameTheirCauseAndChangeNothing() {
        joinWithStartBalance("Xavi", "Yoko");
        UUID xavi = Host.uuidOf("Xavi");
        // Taking 100.01 from 100 would go below the minimum, and adding 1e9 passes the maximum.
        // The transfer of 100.01 fails with the same exception type, and both balances stay at
        // 100.
        BalanceLimitExceededException min = assertInstanceOf(BalanceLimitExceededException.class,
            failure(EconomyAPI.decreaseBalance(xavi, 100.01, "too much")));
        assertTrue(min.isMinimumExceeded());
        assertTrue(assertInstanceOf(BalanceLimitExceededException.class,
            failure(EconomyAPI.changeBalance(xavi, 1e9, "too much"))).isMaximumExceeded());
        assertInstanceOf(BalanceLimitExceededException.class,
            failure(EconomyAPI.transferBalance(xavi, Host.uuidOf("Yoko"), 100.01, "too much")));
        assertEquals(100.0, EconomyAPI.getBalance(xavi).join());
        assertEquals(100.0, EconomyAPI.getBalance("Yoko").join());

        // An unknown UUID or name completes exceptionally with PlayerNotFoundException, including
        // an unknown receiver in a transfer.
        assertInstanceOf(PlayerNotFoundException.class, failure(EconomyAPI.getBalance(UUID.randomUUID())));
        assertInstanceOf(PlayerNotFoundException.class, failure(EconomyAPI.setBalance("Zzz", 5, "nobody")));
        assertInstanceOf(PlayerNotFoundException.class, failure(EconomyAPI.transferBalance("Xavi", "Zzz", 5, "nobody")));
        // A negative amount throws from the call itself instead of failing the future.
        assertThrows(IllegalArgumentException.class, () -> EconomyAPI.increaseBalance(xavi, -1, "negative"));
    }

    @Test
    void balanceChangeEventReachesListenerThatCanCancel() {
        joinWithStartBalance("Zora", "Abel");
        UUID zora = Host.uuidOf("Zora");
        List<BalanceChangeEvent> events = new CopyOnWriteArrayList<>();
        // The listener records events only for this test's two players. It cancels any event with
        // the reason blocked or a resulting balance of 113.0.
        HytaleServer.get().getEventBus().register(BalanceChangeEvent.class, event -> {
            if (event.getPlayerName().equals("Zora") || event.getPlayerName().equals("Abel")) {
                events.add(event);
                if ("blocked".equals(event.getReason()) || event.getNewBalance() == 113.0) {
                    event.setCancelled(true);
                }
            }
        });

        // The gift passes the listener, and its one INCREASE event from 100 to 130 is already
        // recorded when join returns.
        assertEquals(130.0, EconomyAPI.increaseBalance(zora, 30, "gift").join());
        assertEquals(1, events.size());
        BalanceChangeEvent first = events.get(0);
        assertEquals(zora, first.getPlayerUUID());
        assertEquals(BalanceChangeEvent.ChangeType.INCREASE, first.getChangeType());
        assertEquals(100.0, first.getOldBalance());
        assertEquals(130.0, first.getNewBalance());
        assertEquals(30.0, first.getChangeAmount());

        // A cancelled change completes with BalanceChangeCancelledException and leaves the balance
        // at 130.
        assertInstanceOf(BalanceChangeCancelledException.class, failure(EconomyAPI.setBalance(zora, 1, "blocked")));
        assertEquals(130.0, EconomyAPI.getBalance(zora).join());

        events.clear();
        // A transfer fires one event per side, the send before the receive.
        EconomyAPI.transferBalance(zora, Host.uuidOf("Abel"), 10, "pay").join();
        assertEquals(List.of(BalanceChangeEvent.ChangeType.TRANSFER_SEND, BalanceChangeEvent.ChangeType.TRANSFER_RECEIVE),
            events.stream().map(BalanceChangeEvent::getChangeType).toList());

        // a cancel reaches the player as well: Abel would end at 113
        List<String> out = runUntil("cancelled", "perm Zora essentialsplus.money.send", "Zora: /pay Abel 3");
        assertTrue(any(out, "[Zora] [EssentialsPlus] The transaction was cancelled."), out.toString());
        out = runUntil("cancelled", "/money add Abel 3");
        assertTrue(any(out, "[console] [EssentialsPlus] The transaction was cancelled."), out.toString());
        assertEquals(120.0, EconomyAPI.getBalance(zora).join());
        assertEquals(110.0, EconomyAPI.getBalance("Abel").join());
    }
}
