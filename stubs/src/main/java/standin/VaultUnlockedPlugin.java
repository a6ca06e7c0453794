// Stand-in for the VaultUnlocked plug-in (TheNewEconomy:VaultUnlocked) and the economy plug-in behind it: while
// enabled, VaultUnlockedServicesManager serves a small in-memory economy until a plug-in registers its own provider;
// the `vault` console line calls the registered economy as another plug-in would.
package standin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginBase;

import net.cfh.vault.VaultUnlockedServicesManager;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VaultUnlockedPlugin extends PluginBase {

    public static final PluginIdentifier ID = new PluginIdentifier("TheNewEconomy", "VaultUnlocked");
    private static final String CALLER = "OtherPlugin";

    public VaultUnlockedPlugin(Path dataDirectory) {
        super(dataDirectory);
    }

    @Override
    protected void setup() {
        // Registers an in-memory economy at setup. VaultUnlocked itself only bridges to an economy
        // that a separate economy plug-in registers, so this stub also plays that plug-in's part.
        VaultUnlockedServicesManager.get().economy(memoryEconomy());
    }

    @Override
    protected void shutdown() {
        VaultUnlockedServicesManager.get().economy(null);
    }

    // `vault balance|deposit|withdraw <player> [amount]`: one call on the registered economy, printed to the console.
    public String call(String op, String name, UUID uuid, BigDecimal amount) {
        Economy economy = VaultUnlockedServicesManager.get().economyObj();
        if (economy == null) {
            return "VaultUnlocked: no economy registered";
        }
        String prefix = "VaultUnlocked (" + economy.getName() + ") " + op + " " + name;
        return switch (op) {
            case "balance" -> prefix + ": " + economy.getBalance(CALLER, uuid).toPlainString();
            case "deposit" -> prefix + " " + amount.toPlainString() + ": " + describe(economy.deposit(CALLER, uuid, amount));
            case "withdraw" -> prefix + " " + amount.toPlainString() + ": " + describe(economy.withdraw(CALLER, uuid, amount));
            default -> "VaultUnlocked: unknown call " + op;
        };
    }

    private static String describe(EconomyResponse response) {
        return response.type + (response.balance != null ? ", balance " + response.balance.toPlainString() : "")
            + (response.errorMessage != null && !response.errorMessage.isEmpty() ? " (" + response.errorMessage + ")" : "");
    }

    // The economy plug-in's accounts: balances per UUID, starting at 0, never below 0. Only the members that
    // EssentialsPlus (EconomyProvider) and the `vault` line call; others throw.
    private static Economy memoryEconomy() {
        Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();
        return (Economy) Proxy.newProxyInstance(Economy.class.getClassLoader(), new Class<?>[] {Economy.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isEnabled":
                    return true;
                case "getName":
                    return "MemoryEconomy";
                case "fractionalDigits":
                    return 2;
                case "format":
                    return ((BigDecimal) args[args[0] instanceof BigDecimal ? 0 : 1]).setScale(2, RoundingMode.HALF_UP).toPlainString() + " coins";
                case "defaultCurrencyNameSingular":
                    return "coin";
                case "defaultCurrencyNamePlural":
                    return "coins";
                case "getBalance":
                    return balances.getOrDefault((UUID) args[1], BigDecimal.ZERO);
                case "has":
                    return balances.getOrDefault((UUID) args[1], BigDecimal.ZERO).compareTo((BigDecimal) args[args.length - 1]) >= 0;
                case "deposit":
                case "withdraw": {
                    UUID account = (UUID) args[1];
                    BigDecimal amount = (BigDecimal) args[args.length - 1];
                    if (amount.signum() < 0) {
                        return new EconomyResponse(amount, balances.getOrDefault(account, BigDecimal.ZERO), EconomyResponse.ResponseType.FAILURE, "negative amount");
                    }
                    BigDecimal change = method.getName().equals("deposit") ? amount : amount.negate();
                    synchronized (balances) {
                        BigDecimal balance = balances.getOrDefault(account, BigDecimal.ZERO).add(change);
                        if (balance.signum() < 0) {
                            return new EconomyResponse(amount, balances.getOrDefault(account, BigDecimal.ZERO), EconomyResponse.ResponseType.FAILURE, "insufficient funds");
                        }
                        balances.put(account, balance);
                        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, "");
                    }
                }
                case "toString":
                    return "MemoryEconomy";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    // Any Economy member not handled above throws UnsupportedOperationException,
                    // whereas a real economy plug-in implements the whole interface.
                    throw new UnsupportedOperationException("stand-in economy: " + method.getName());
            }
        });
    }
}
