// Stand-in for VaultUnlocked's API (net.milkbowl.vault2.economy.Economy): an economy provider (exactly the methods EssentialsPlus implements).
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasSharedAccountSupport();

    boolean hasMultiCurrencySupport();

    int fractionalDigits(String plugin);

    String format(BigDecimal amount);

    String format(String plugin, BigDecimal amount);

    String format(BigDecimal amount, String currency);

    String format(String plugin, BigDecimal amount, String currency);

    boolean hasCurrency(String currency);

    String getDefaultCurrency(String plugin);

    String defaultCurrencyNamePlural(String plugin);

    String defaultCurrencyNameSingular(String plugin);

    Collection<String> currencies();

    boolean createAccount(UUID accountID, String name);

    boolean createAccount(UUID accountID, String name, boolean player);

    boolean createAccount(UUID accountID, String name, String worldName);

    boolean createAccount(UUID accountID, String name, String worldName, boolean player);

    Map<UUID, String> getUUIDNameMap();

    Optional<String> getAccountName(UUID accountID);

    boolean hasAccount(UUID accountID);

    boolean hasAccount(UUID accountID, String worldName);

    boolean renameAccount(UUID accountID, String name);

    boolean renameAccount(String plugin, UUID accountID, String name);

    boolean deleteAccount(String plugin, UUID accountID);

    boolean accountSupportsCurrency(String plugin, UUID accountID, String currency);

    boolean accountSupportsCurrency(String plugin, UUID accountID, String currency, String world);

    BigDecimal getBalance(String plugin, UUID accountID);

    BigDecimal getBalance(String plugin, UUID accountID, String world);

    BigDecimal getBalance(String plugin, UUID accountID, String world, String currency);

    boolean has(String plugin, UUID accountID, BigDecimal amount);

    boolean has(String plugin, UUID accountID, String worldName, BigDecimal amount);

    boolean has(String plugin, UUID accountID, String worldName, String currency, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID accountID, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID accountID, String worldName, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID accountID, String worldName, String currency, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID accountID, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID accountID, String worldName, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID accountID, String worldName, String currency, BigDecimal amount);

    boolean createSharedAccount(String plugin, UUID accountID, String name, UUID owner);

    boolean isAccountOwner(String plugin, UUID accountID, UUID uuid);

    boolean setOwner(String plugin, UUID accountID, UUID uuid);

    boolean isAccountMember(String plugin, UUID accountID, UUID uuid);

    boolean addAccountMember(String plugin, UUID accountID, UUID uuid);

    boolean addAccountMember(String plugin, UUID accountID, UUID uuid, AccountPermission... initialPermissions);

    boolean removeAccountMember(String plugin, UUID accountID, UUID uuid);

    boolean hasAccountPermission(String plugin, UUID accountID, UUID uuid, AccountPermission permission);

    boolean updateAccountPermission(String plugin, UUID accountID, UUID uuid, AccountPermission permission, boolean value);
}
