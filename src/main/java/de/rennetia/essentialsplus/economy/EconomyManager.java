package de.rennetia.essentialsplus.economy;

import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.user.UserManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.economy.exceptions.BalanceChangeCancelledException;
import de.rennetia.essentialsplus.economy.exceptions.BalanceLimitExceededException;
import de.rennetia.essentialsplus.economy.exceptions.PlayerNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central manager for all economy operations
 */
public class EconomyManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final UserManager userManager;
    private final ConfigManager.EconomyConfig config;
    private final ExecutorService executorService;
    /**
     * A single lock object for every player, not one per user.
     */
    private final Object balanceLock = new Object();

    public EconomyManager(@Nonnull EssentialsPlus plugin,
                         @Nonnull UserManager userManager,
                         @Nonnull ConfigManager.EconomyConfig config) {
        this.userManager = userManager;
        this.config = config;
        // Four worker threads, all given the same name. They are daemon threads so they do not
        // keep the JVM alive if shutdown is never called.
        this.executorService = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "EconomyManager-Thread");
            thread.setDaemon(true);
            return thread;
        });

        LOGGER.at(Level.INFO).log("[EssentialsPlus] EconomyManager initialized");
    }

    /**
     * Shutdown the economy manager and its executor
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            // Queued tasks get up to 5 seconds to finish. After that, running tasks are
            // interrupted and pending ones are dropped.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so the caller still sees that it was interrupted.
            Thread.currentThread().interrupt();
        }
        LOGGER.at(Level.INFO).log("[EssentialsPlus] EconomyManager shut down");
    }

    // ==================== Balance Getters ====================

    /**
     * Get the balance of a player by UUID
     *
     * @param playerUUID The player's UUID
     * @return CompletableFuture with the player's balance
     */
    @Nonnull
    public CompletableFuture<Double> getBalance(@Nonnull UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            if (user == null) {
                logTransaction(playerUUID, "Unknown", 0.0, 0.0, "GET_BALANCE_FAILED", "User not found");
                // Thrown inside the async task, so callers see it as the cause of a
                // CompletionException from join() or an ExecutionException from get().
                throw new PlayerNotFoundException(playerUUID);
            }
            return user.getBalance();
        }, executorService);
    }

    /**
     * Get the balance of a player by name
     *
     * @param playerName The player's name
     * @return CompletableFuture with the player's balance
     */
    @Nonnull
    public CompletableFuture<Double> getBalance(@Nonnull String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerName);
            if (user == null) {
                // A name lookup has no UUID to log, so the entry records null for it.
                logTransaction(null, playerName, 0.0, 0.0, "GET_BALANCE_FAILED", "User not found");
                throw new PlayerNotFoundException(playerName);
            }
            return user.getBalance();
        }, executorService);
    }

    /**
     * Check if a player has at least a certain amount of money
     *
     * @param playerUUID The player's UUID
     * @param amount The amount to check
     * @return CompletableFuture with true if the player has enough money
     */
    @Nonnull
    public CompletableFuture<Boolean> hasBalance(@Nonnull UUID playerUUID, double amount) {
        // An unknown player completes this future exceptionally; it does not yield false.
        return getBalance(playerUUID).thenApply(balance -> balance >= amount);
    }

    /**
     * Check if a player has at least a certain amount of money (by name)
     *
     * @param playerName The player's name
     * @param amount The amount to check
     * @return CompletableFuture with true if the player has enough money
     */
    @Nonnull
    public CompletableFuture<Boolean> hasBalance(@Nonnull String playerName, double amount) {
        return getBalance(playerName).thenApply(balance -> balance >= amount);
    }

    // ==================== Balance Modifiers ====================

    /**
     * Set the balance of a player
     *
     * @param playerUUID The player's UUID
     * @param newBalance The new balance
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> setBalance(@Nonnull UUID playerUUID, double newBalance, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            if (user == null) {
                // The reason is concatenated as is, so a null reason shows up as the text "null".
                logTransaction(playerUUID, "Unknown", 0.0, newBalance, "SET_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerUUID);
            }

            // Validate balance limits
            validateBalance(playerUUID, newBalance);

            double oldBalance = user.getBalance();

            // Create and dispatch event
            BalanceChangeEvent event = new BalanceChangeEvent(
                    user.getUuid(),
                    user.getUsername(),
                    oldBalance,
                    newBalance,
                    BalanceChangeEvent.ChangeType.SET,
                    reason
            );

            // Dispatch event through Hytale's event system
            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> dispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            // With no listener registered the event is never dispatched, so it cannot be cancelled
            // and the change always goes ahead.
            if (dispatcher.hasListener()) {
                dispatcher.dispatch(event);
            }

            // Check if cancelled
            if (event.isCancelled()) {
                logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "SET_BALANCE_CANCELLED", reason);
                throw new BalanceChangeCancelledException(playerUUID, oldBalance, newBalance);
            }

            // Apply the change
            user.setBalance(newBalance);
            // The in-memory balance is set before saving. If saveUser throws, the change stays in
            // memory and no success entry is logged.
            userManager.saveUser(user);

            logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "SET_BALANCE", reason);
            return newBalance;
        }, executorService);
    }

    /**
     * Set the balance of a player by name
     *
     * @param playerName The player's name
     * @param newBalance The new balance
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> setBalance(@Nonnull String playerName, double newBalance, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerName);
            if (user == null) {
                logTransaction(null, playerName, 0.0, newBalance, "SET_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerName);
            }

            return user.getUuid();
        }, executorService).thenCompose(uuid -> setBalance(uuid, newBalance, reason)); // chained: a join() here would wait for a thread of this pool
    }

    /**
     * Increase the balance of a player
     *
     * @param playerUUID The player's UUID
     * @param amount The amount to add
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> increaseBalance(@Nonnull UUID playerUUID, double amount, @Nullable String reason) {
        // Thrown synchronously, not through the future. An amount of zero is allowed and still
        // dispatches an event.
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must be positive for increase operation");
        }

        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            if (user == null) {
                logTransaction(playerUUID, "Unknown", 0.0, amount, "INCREASE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerUUID);
            }

            // One lock shared by all players serialises the read, compute and write of increase,
            // decrease and transfer, so two of these never read the same old balance. It is held
            // while listeners run and while the user is saved.
            synchronized (balanceLock) {
            double oldBalance = user.getBalance();
            double newBalance = oldBalance + amount;

            // Validate balance limits
            validateBalance(playerUUID, newBalance);

            // Create and dispatch event
            BalanceChangeEvent event = new BalanceChangeEvent(
                    user.getUuid(),
                    user.getUsername(),
                    oldBalance,
                    newBalance,
                    BalanceChangeEvent.ChangeType.INCREASE,
                    reason
            );

            // Dispatch event through Hytale's event system
            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> dispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            if (dispatcher.hasListener()) {
                dispatcher.dispatch(event);
            }

            // Check if cancelled
            if (event.isCancelled()) {
                logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "INCREASE_BALANCE_CANCELLED", reason);
                throw new BalanceChangeCancelledException(playerUUID, oldBalance, newBalance);
            }

            // Apply the change
            user.setBalance(newBalance);
            userManager.saveUser(user);

            logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "INCREASE_BALANCE", reason);
            return newBalance;
            }
        }, executorService);
    }

    /**
     * Increase the balance of a player by name
     *
     * @param playerName The player's name
     * @param amount The amount to add
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> increaseBalance(@Nonnull String playerName, double amount, @Nullable String reason) {
        // The name overload has no sign check of its own. A negative amount reaches the UUID
        // overload inside thenCompose, so the IllegalArgumentException arrives as an exceptionally
        // completed future rather than a direct throw.
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerName);
            if (user == null) {
                logTransaction(null, playerName, 0.0, amount, "INCREASE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerName);
            }

            return user.getUuid();
        }, executorService).thenCompose(uuid -> increaseBalance(uuid, amount, reason));
    }

    /**
     * Decrease the balance of a player
     *
     * @param playerUUID The player's UUID
     * @param amount The amount to remove
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> decreaseBalance(@Nonnull UUID playerUUID, double amount, @Nullable String reason) {
        // Same rule as increase: negative throws at once, zero goes through.
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must be positive for decrease operation");
        }

        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            if (user == null) {
                logTransaction(playerUUID, "Unknown", 0.0, -amount, "DECREASE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerUUID);
            }

            synchronized (balanceLock) {
            double oldBalance = user.getBalance();
            double newBalance = oldBalance - amount;

            // Validate balance limits
            validateBalance(playerUUID, newBalance);

            // Create and dispatch event
            BalanceChangeEvent event = new BalanceChangeEvent(
                    user.getUuid(),
                    user.getUsername(),
                    oldBalance,
                    newBalance,
                    BalanceChangeEvent.ChangeType.DECREASE,
                    reason
            );

            // Dispatch event through Hytale's event system
            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> dispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            if (dispatcher.hasListener()) {
                dispatcher.dispatch(event);
            }

            // Check if cancelled
            if (event.isCancelled()) {
                logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "DECREASE_BALANCE_CANCELLED", reason);
                throw new BalanceChangeCancelledException(playerUUID, oldBalance, newBalance);
            }

            // Apply the change
            user.setBalance(newBalance);
            userManager.saveUser(user);

            logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "DECREASE_BALANCE", reason);
            return newBalance;
            }
        }, executorService);
    }

    /**
     * Decrease the balance of a player by name
     *
     * @param playerName The player's name
     * @param amount The amount to remove
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> decreaseBalance(@Nonnull String playerName, double amount, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerName);
            if (user == null) {
                logTransaction(null, playerName, 0.0, -amount, "DECREASE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerName);
            }

            return user.getUuid();
        }, executorService).thenCompose(uuid -> decreaseBalance(uuid, amount, reason));
    }

    /**
     * Change the balance by a certain amount (can be positive or negative)
     *
     * @param playerUUID The player's UUID
     * @param changeAmount The amount to change (positive adds, negative subtracts)
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> changeBalance(@Nonnull UUID playerUUID, double changeAmount, @Nullable String reason) {
        // No sign check here. A negative changeAmount subtracts, and only the configured limits
        // bound the result.
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            if (user == null) {
                logTransaction(playerUUID, "Unknown", 0.0, changeAmount, "CHANGE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerUUID);
            }

            double oldBalance = user.getBalance();
            double newBalance = oldBalance + changeAmount;

            // Validate balance limits
            validateBalance(playerUUID, newBalance);

            // Create and dispatch event
            BalanceChangeEvent event = new BalanceChangeEvent(
                    user.getUuid(),
                    user.getUsername(),
                    oldBalance,
                    newBalance,
                    BalanceChangeEvent.ChangeType.CHANGE,
                    reason
            );

            // Dispatch event through Hytale's event system
            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> dispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            if (dispatcher.hasListener()) {
                dispatcher.dispatch(event);
            }

            // Check if cancelled
            if (event.isCancelled()) {
                logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "CHANGE_BALANCE_CANCELLED", reason);
                throw new BalanceChangeCancelledException(playerUUID, oldBalance, newBalance);
            }

            // Apply the change
            user.setBalance(newBalance);
            userManager.saveUser(user);

            logTransaction(playerUUID, user.getUsername(), oldBalance, newBalance, "CHANGE_BALANCE", reason);
            return newBalance;
        }, executorService);
    }

    /**
     * Change the balance by a certain amount by player name
     *
     * @param playerName The player's name
     * @param changeAmount The amount to change (positive adds, negative subtracts)
     * @param reason Optional reason for the change
     * @return CompletableFuture with the new balance
     */
    @Nonnull
    public CompletableFuture<Double> changeBalance(@Nonnull String playerName, double changeAmount, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> {
            User user = userManager.getUserIfExists(playerName);
            if (user == null) {
                logTransaction(null, playerName, 0.0, changeAmount, "CHANGE_BALANCE_FAILED", "User not found: " + reason);
                throw new PlayerNotFoundException(playerName);
            }

            return user.getUuid();
        }, executorService).thenCompose(uuid -> changeBalance(uuid, changeAmount, reason));
    }

    // ==================== Transfers ====================

    /**
     * Transfer money from one player to another
     *
     * @param fromUUID The sender's UUID
     * @param toUUID The receiver's UUID
     * @param amount The amount to transfer
     * @param reason Optional reason for the transfer
     * @return CompletableFuture that completes when the transfer is done
     */
    @Nonnull
    public CompletableFuture<Void> transferBalance(
            @Nonnull UUID fromUUID,
            @Nonnull UUID toUUID,
            double amount,
            @Nullable String reason
    ) {
        // Checked before going async, so a negative amount throws straight to the caller instead
        // of failing the future. Zero passes.
        if (amount < 0) {
            throw new IllegalArgumentException("Amount must be positive for transfer operation");
        }

        return CompletableFuture.runAsync(() -> {
            User fromUser = userManager.getUserIfExists(fromUUID);
            User toUser = userManager.getUserIfExists(toUUID);

            // Both users are looked up before either check. If both are missing, only the sender
            // is reported.
            if (fromUser == null) {
                logTransaction(fromUUID, "Unknown", 0.0, -amount, "TRANSFER_FAILED", "Sender not found: " + reason);
                throw new PlayerNotFoundException(fromUUID);
            }
            if (toUser == null) {
                logTransaction(toUUID, "Unknown", 0.0, amount, "TRANSFER_FAILED", "Receiver not found: " + reason);
                throw new PlayerNotFoundException(toUUID);
            }

            // The transfer runs under the same global lock as increase and decrease. Both users
            // are read and written inside it, so no other locked operation sees one side changed
            // and the other not.
            synchronized (balanceLock) {
            double fromOldBalance = fromUser.getBalance();
            double fromNewBalance = fromOldBalance - amount;
            double toOldBalance = toUser.getBalance();
            double toNewBalance = toOldBalance + amount;

            // Validate both balances
            validateBalance(fromUUID, fromNewBalance);
            validateBalance(toUUID, toNewBalance);

            // Create and dispatch events for sender
            BalanceChangeEvent senderEvent = new BalanceChangeEvent(
                    fromUser.getUuid(),
                    fromUser.getUsername(),
                    fromOldBalance,
                    fromNewBalance,
                    BalanceChangeEvent.ChangeType.TRANSFER_SEND,
                    "Transfer to " + toUser.getUsername() + ": " + reason
            );

            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> senderDispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            if (senderDispatcher.hasListener()) {
                senderDispatcher.dispatch(senderEvent);
            }

            // Both cancellation checks run before any balance is written, so a cancel by either
            // side leaves both users untouched. If the sender's event is cancelled, receiver
            // listeners never see an event.
            if (senderEvent.isCancelled()) {
                logTransaction(fromUUID, fromUser.getUsername(), fromOldBalance, fromNewBalance, "TRANSFER_SEND_CANCELLED", reason);
                throw new BalanceChangeCancelledException(fromUUID, fromOldBalance, fromNewBalance, "sender");
            }

            // Create and dispatch events for receiver
            BalanceChangeEvent receiverEvent = new BalanceChangeEvent(
                    toUser.getUuid(),
                    toUser.getUsername(),
                    toOldBalance,
                    toNewBalance,
                    BalanceChangeEvent.ChangeType.TRANSFER_RECEIVE,
                    "Transfer from " + fromUser.getUsername() + ": " + reason
            );

            IEventDispatcher<BalanceChangeEvent, BalanceChangeEvent> receiverDispatcher =
                    HytaleServer.get().getEventBus().dispatchFor(BalanceChangeEvent.class);

            if (receiverDispatcher.hasListener()) {
                receiverDispatcher.dispatch(receiverEvent);
            }

            if (receiverEvent.isCancelled()) {
                logTransaction(toUUID, toUser.getUsername(), toOldBalance, toNewBalance, "TRANSFER_RECEIVE_CANCELLED", reason);
                throw new BalanceChangeCancelledException(toUUID, toOldBalance, toNewBalance, "receiver");
            }

            // Apply the changes
            fromUser.setBalance(fromNewBalance);
            // The receiver's balance is read again after the sender's is set. When both arguments
            // resolve to the same User object, the two writes cancel out and the balance ends
            // where it started.
            toUser.setBalance(toUser.getBalance() + amount);
            // The two saves are separate calls. If the first throws, both in-memory balances are
            // already changed, the second save is skipped and nothing is logged.
            userManager.saveUser(fromUser);
            userManager.saveUser(toUser);

            logTransaction(fromUUID, fromUser.getUsername(), fromOldBalance, fromNewBalance, "TRANSFER_SEND", "To " + toUser.getUsername() + ": " + reason);
            logTransaction(toUUID, toUser.getUsername(), toOldBalance, toNewBalance, "TRANSFER_RECEIVE", "From " + fromUser.getUsername() + ": " + reason);
            }
        }, executorService);
    }

    /**
     * Transfer money from one player to another by name
     *
     * @param fromName The sender's name
     * @param toName The receiver's name
     * @param amount The amount to transfer
     * @param reason Optional reason for the transfer
     * @return CompletableFuture that completes when the transfer is done
     */
    @Nonnull
    public CompletableFuture<Void> transferBalance(
            @Nonnull String fromName,
            @Nonnull String toName,
            double amount,
            @Nullable String reason
    ) {
        return CompletableFuture.supplyAsync(() -> {
            User fromUser = userManager.getUserIfExists(fromName);
            User toUser = userManager.getUserIfExists(toName);

            if (fromUser == null) {
                logTransaction(null, fromName, 0.0, -amount, "TRANSFER_FAILED", "Sender not found: " + reason);
                throw new PlayerNotFoundException(fromName);
            }
            if (toUser == null) {
                logTransaction(null, toName, 0.0, amount, "TRANSFER_FAILED", "Receiver not found: " + reason);
                throw new PlayerNotFoundException(toName);
            }

            // The array carries both IDs into the chained transfer: index 0 is the sender, index 1
            // the receiver.
            return new UUID[]{fromUser.getUuid(), toUser.getUuid()};
        }, executorService).thenCompose(ids -> transferBalance(ids[0], ids[1], amount, reason));
    }

    // ==================== Leaderboard ====================

    /**
     * Get the top players by balance in a given rank range
     *
     * @param minRank The minimum rank to include (inclusive)
     * @param maxRank The maximum rank to include (inclusive)
     * @return CompletableFuture with a LinkedHashMap of UUIDs to balances, sorted by balance descending
     */
    @Nonnull
    public CompletableFuture<LinkedHashMap<UUID, Double>> getTopBalances(int minRank, int maxRank) {
        return CompletableFuture.supplyAsync(() -> {
            // Validated inside the task, so a bad range fails the future instead of throwing to
            // the caller. Rank 1 is the highest balance.
            if (minRank < 1 || maxRank < minRank) {
                throw new IllegalArgumentException("Invalid rank range: minRank=" + minRank + ", maxRank=" + maxRank);
            }

            List<User> allUsers = userManager.getAllUsers();

            // Example: minRank 3 and maxRank 5 skip 2 users and keep 3, giving ranks 3 to 5.
            // Sorting is stable, so equal balances keep the order of getAllUsers. If a UUID
            // repeats, the merge function keeps the first, higher-ranked entry. LinkedHashMap
            // keeps the descending order.
            LinkedHashMap<UUID, Double> sortedBalances = allUsers.stream()
                    .sorted(Comparator.comparingDouble(User::getBalance).reversed())
                    .skip(minRank - 1)
                    .limit(maxRank - minRank + 1)
                    .collect(Collectors.toMap(
                            User::getUuid,
                            User::getBalance,
                            (a, b) -> a,
                            LinkedHashMap::new
                    ));

            return sortedBalances;
        }, executorService);
    }

    // ==================== Initial Balance ====================

    /**
     * Initialize a player's balance if they're joining for the first time
     *
     * @param playerUUID The player's UUID
     * @param playerName The player's username
     */
    public void initializePlayerBalance(@Nonnull UUID playerUUID, @Nonnull String playerName) {
        CompletableFuture.runAsync(() -> {
            User user = userManager.getUserIfExists(playerUUID);
            // A player counts as new only if the balance is exactly 0.0 and the first and last
            // join timestamps are equal. An unknown user is ignored. The future is not returned,
            // so failures here are never reported to a caller. This write does not take
            // balanceLock.
            if (user != null && user.getBalance() == 0.0 && user.getFirstJoinTimestamp() == user.getLastJoinTimestamp()) {
                // First time join - set start balance
                double startBalance = config.getStartBalance();
                user.setBalance(startBalance);
                userManager.saveUser(user);

                logTransaction(playerUUID, playerName, 0.0, startBalance, "INITIAL_BALANCE", "First join");
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Initialized balance for " + playerName + " (" + playerUUID + ") with " + startBalance + config.getCurrencySymbol());
            }
        }, executorService);
    }

    // ==================== Helper Methods ====================

    /**
     * Validate that a balance is within the configured limits
     */
    private void validateBalance(UUID playerUUID, double balance) {
        // Both limits are inclusive. With a minimum of 0 and a maximum of 1000, a balance of 1000
        // passes and 1000.01 is rejected.
        if (balance < config.getMinBalance()) {
            throw new BalanceLimitExceededException(playerUUID, balance, config.getMinBalance(), BalanceLimitExceededException.LimitType.MINIMUM);
        }
        if (balance > config.getMaxBalance()) {
            throw new BalanceLimitExceededException(playerUUID, balance, config.getMaxBalance(), BalanceLimitExceededException.LimitType.MAXIMUM);
        }
    }

    /**
     * Log a transaction if transaction logging is enabled
     */
    private void logTransaction(@Nullable UUID playerUUID, @Nonnull String playerName, double oldBalance, double newBalance, @Nonnull String type, @Nullable String reason) {
        // When transaction logging is off, nothing is written, including failed and cancelled
        // attempts.
        if (config.isTransactionLogging()) {
            String uuidStr = playerUUID != null ? playerUUID.toString() : "null";
            // Failure entries pass 0.0 as the old balance, so the change equals the new-balance
            // argument. A failed decrease of 25 prints -25.00.
            double change = newBalance - oldBalance;
            // The sign is always printed, as in +12.50 or -3.00.
            String changeStr = String.format("%+.2f", change);
            // A new SimpleDateFormat is built for each call because that class is not thread-safe
            // and this runs on several pool threads at once.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            LOGGER.at(Level.INFO).log(String.format(
                "[EssentialsPlus] [Economy] %s | %s (%s) | %.2f%s -> %.2f%s (%s%s) | %s | %s",
                timestamp, playerName, uuidStr, oldBalance, config.getCurrencySymbol(), newBalance, config.getCurrencySymbol(), changeStr, config.getCurrencySymbol(), type, (reason != null ? reason : "No reason")
            ));
        }
    }

    /**
     * Get config for external use
     */
    @Nonnull
    public ConfigManager.EconomyConfig getConfig() {
        return config;
    }
}
