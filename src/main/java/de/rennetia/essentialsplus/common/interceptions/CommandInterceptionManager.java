package de.rennetia.essentialsplus.common.interceptions;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.PermissionUtil;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central logic for managing cooldowns, warmups, and prices for commands.
 * Interprets permissions and checks limits.
 */
public class CommandInterceptionManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Outer key is the player UUID, inner key is the command without a leading "/". Values are
     * absolute end times in epoch milliseconds, not durations.
     */
    private static final Map<UUID, Map<String, Long>> commandCooldowns = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, CommandWarmup>> activeWarmups = new ConcurrentHashMap<>();
    /**
     * A single thread runs every warmup task in order. The tasks only hand work to the world
     * thread, so each one stays short.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Checks if a player is allowed to execute the specified command.
     * Applies permission-based time reductions (e.g., .reduce.cooldown.30).
     *
     * @param player  The player.
     * @param command The name of the command (a leading "/" is stripped).
     * @return A result object with status and details.
     */
    @Nonnull
    public static InterceptionResult checkCommand(@Nonnull PlayerRef player, @Nonnull String command) {
        // The leading "/" is stripped so every map key and permission node uses the bare command
        // name.
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        ConfigManager.CommandInterceptionConfig config = findConfig(cmd);

        if (config == null) {
            // With no matching config there is no config object, so the default branch of the
            // callers skips both charging and cooldown.
            return new InterceptionResult(InterceptionStatus.ALLOWED, null);
        }

        UUID uuid = player.getUuid();

        // Apply permission-based time reductions (an infinite permission removes the time entirely)
        long cooldown = applyTimeReduction(uuid, cmd, "reduce.cooldown", config.getCooldownMillis());
        long warmup = applyTimeReduction(uuid, cmd, "reduce.warmup", config.getWarmupMillis());
        
        // Apply dynamic price reduction
        double price = applyPriceReduction(uuid, cmd, config.getPrice());
        
        LOGGER.at(Level.FINE).log("Checking command interception for /" + cmd +
        " (Player: " + player.getUsername() + ", Cooldown: " + cooldown + "ms" +
        ", Warmup: " + warmup + "ms" +
        ", MovementAllowed: " + config.isWarmupMovementAllowed() +
        ", Price:" + price + ")");

        // Create modified config with permission-applied values
        ConfigManager.CommandInterceptionConfig modifiedConfig = new ConfigManager.CommandInterceptionConfig();
        modifiedConfig.setCommand(config.getCommand());
        modifiedConfig.setPrice(price);
        // Integer division drops the sub-second part, so 2500 ms becomes "2s". The warmup that
        // gets scheduled and the cooldown that gets recorded are read back from this config, so
        // they follow these whole-second strings.
        modifiedConfig.setWarmup((warmup / 1000) + "s");
        modifiedConfig.setCooldown((cooldown / 1000) + "s");
        modifiedConfig.setWarmupMovementAllowed(config.isWarmupMovementAllowed());

        // Checks run in this order: cooldown, then balance, then warmup. A cooldown reduced to 0
        // by permission skips the lookup even when an older end time is still stored.
        if (cooldown > 0 && hasCooldown(uuid, cmd)) {
            long remainingTime = getRemainingCooldown(uuid, cmd);
            return new InterceptionResult(InterceptionStatus.COOLDOWN_ACTIVE, remainingTime);
        }

        // join() blocks the calling thread until the economy answers.
        if (price > 0 && !EconomyProvider.hasBalance(player.getUuid(), price).join()) {
            return new InterceptionResult(InterceptionStatus.PRICE_INSUFFICIENT, null, modifiedConfig);
        }

        if (warmup > 0) {
            // A pending teleport warmup for any command blocks every other command that needs a
            // warmup, so a player can never hold two teleports in flight. Warmups that are not
            // teleports only block the same command.
            if (!hasActiveWarmup(uuid, cmd) && !hasAnyActiveWarmupTeleport(uuid)) {
                return new InterceptionResult(InterceptionStatus.WARMUP_REQUIRED, warmup, modifiedConfig);
            }
            return new InterceptionResult(InterceptionStatus.WARMUP_PENDING, null, config);
        }

        // ALLOWED carries the reduced config, so the default branch charges the reduced price and
        // records the reduced cooldown.
        return new InterceptionResult(InterceptionStatus.ALLOWED, null, modifiedConfig);
    }

    /**
     * Sets the cooldown end time for a command for a specific player.
     */
    public static void setCooldown(@Nonnull UUID uuid, @Nonnull String command, long durationMillis) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        // The end time is stored as now + duration. A duration of 0 yields an entry that
        // hasCooldown already treats as expired.
        commandCooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
            .put(cmd, System.currentTimeMillis() + durationMillis);
    }

    /**
     * Checks if a command is currently on cooldown for a player.
     */
    public static boolean hasCooldown(@Nonnull UUID uuid, @Nonnull String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        Map<String, Long> playerCooldowns = commandCooldowns.get(uuid);
        if (playerCooldowns == null) return false;

        Long endTime = playerCooldowns.get(cmd);
        if (endTime == null) return false;

        // Expired entries are removed lazily, on read. The per-player map itself stays in place
        // even when it ends up empty.
        if (System.currentTimeMillis() >= endTime) {
            playerCooldowns.remove(cmd);
            return false;
        }
        return true;
    }

    /**
     * Returns the remaining cooldown time in milliseconds.
     */
    public static long getRemainingCooldown(@Nonnull UUID uuid, @Nonnull String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        Map<String, Long> playerCooldowns = commandCooldowns.get(uuid);
        if (playerCooldowns == null) return 0;

        Long endTime = playerCooldowns.get(cmd);
        if (endTime == null) return 0;

        long remaining = endTime - System.currentTimeMillis();
        // Clamped to 0 because the entry may expire between hasCooldown and this call.
        return Math.max(0, remaining);
    }

    /**
     * Checks if a player has an active warmup for the specific command.
     *
     * @param uuid    The UUID of the player.
     * @param command The command without the leading "/".
     * @return True if a warmup is active, otherwise false.
     */
    public static boolean hasActiveWarmup(@Nonnull UUID uuid, @Nonnull String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(uuid);
        return playerWarmups != null && playerWarmups.containsKey(cmd);
    }

    /**
     * Checks if a player has any active warmup.
     *
     * @param uuid The UUID of the player.
     * @return True if at least one warmup is active, otherwise false.
     */
    public static boolean hasAnyActiveWarmup(@Nonnull UUID uuid) {
        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(uuid);
        return playerWarmups != null && !playerWarmups.isEmpty();
    }

    /**
     * Checks if a player has an active warmup with a teleportation target.
     *
     * @param uuid The UUID of the player.
     * @return True if an active warmup with a teleport target exists.
     */
    public static boolean hasAnyActiveWarmupTeleport(@Nonnull UUID uuid) {
        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(uuid);
        LOGGER.at(Level.FINEST).log("Player " + uuid + " has active teleport warmup: 1" + (playerWarmups == null));
        if (playerWarmups == null) return false;

        for (CommandWarmup warmup : playerWarmups.values()) {
            LOGGER.at(Level.FINEST).log("Player " + uuid + " has active teleport warmup: " + warmup.getCommandName() + " - " + warmup.isTeleport());
            if (warmup.isTeleport()) {
                LOGGER.at(Level.FINEST).log("Player " + uuid + " has active teleport warmup: " + warmup.getCommandName());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the details of an active warmup for a command.
     *
     * @param uuid    The UUID of the player.
     * @param command The command name.
     * @return The active warmup, or null if no warmup is running.
     */
    @Nullable
    public static CommandWarmup getWarmup(@Nonnull UUID uuid, @Nonnull String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(uuid);
        return playerWarmups != null ? playerWarmups.get(cmd) : null;
    }

    /**
     * Returns all running warmups for a player.
     *
     * @param uuid The UUID of the player.
     * @return A map of active warmups (command name to warmup), or null if none exist.
     */
    @Nullable
    public static Map<String, CommandWarmup> getWarmups(@Nonnull UUID uuid) {
        // Returns the live internal map, not a copy. Changes made by a caller alter the registered
        // warmups directly.
        return activeWarmups.get(uuid);
    }

    /**
     * Removes an active warmup for a command.
     *
     * @param uuid    The UUID of the player.
     * @param command The name of the command.
     */
    public static void removeWarmup(@Nonnull UUID uuid, @Nonnull String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(uuid);
        if (playerWarmups != null) {
            playerWarmups.remove(cmd);
            // Drops the emptied per-player map so the outer map does not keep entries for players
            // without warmups.
            if (playerWarmups.isEmpty()) {
                activeWarmups.remove(uuid);
            }
        }
    }

    /**
     * Removes all active warmups for a player.
     *
     * @param uuid The UUID of the player.
     */
    public static void removeAllWarmups(@Nonnull UUID uuid) {
        activeWarmups.remove(uuid);
    }

    /**
     * Removes all cooldowns and warmups for a player.
     *
     * @param uuid The UUID of the player.
     */
    public static void removePlayer(@Nonnull UUID uuid) {
        commandCooldowns.remove(uuid);
        activeWarmups.remove(uuid);
    }

    /**
     * Applies a permission-based time reduction (e.g., .reduce.cooldown.30) to a time value.
     * An infinite permission reduces the time to 0; otherwise the highest specific permission is used.
     *
     * @param uuid         The player UUID.
     * @param command      The command without the leading "/".
     * @param reductionType The type of reduction ("reduce.cooldown" or "reduce.warmup").
     * @param originalMs   The original time value in milliseconds.
     * @return The reduced time value in milliseconds, or the original value if no reduction permission is found.
     */
    private static long applyTimeReduction(@Nonnull UUID uuid, @Nonnull String command, 
                                          @Nonnull String reductionType, long originalMs) {
        // If original time is 0, no reduction applies
        if (originalMs <= 0) {
            return 0;
        }

        // Format: essentialsplus.{command}.{reductionType}.{seconds}
        String basePermission = "essentialsplus." + command + "." + reductionType;
        
        // Check for infinite permission first
        if (PermissionsModule.get().hasPermission(uuid, basePermission + ".infinite") == Boolean.TRUE) {
            return 0;
        }
        
        // Reductions are subtracted, not applied as a percentage. A 60000 ms cooldown with
        // reduce.cooldown.30 becomes 60000 - 30000 = 30000 ms, and with reduce.cooldown.90 it is
        // clamped to 0.
        long reductionSeconds = PermissionUtil.getHighestTimePermission(uuid, basePermission);
        
        if (reductionSeconds > 0) {
            long reductionMs = reductionSeconds * 1000L;
            // Apply reduction, but don't go below 0
            return Math.max(0, originalMs - reductionMs);
        }
        
        // No reduction permission found, return original value
        return originalMs;
    }

    /**
     * Applies a permission-based price reduction (e.g., .reduce.price.5) to a price value.
     * An infinite permission reduces the price to 0; otherwise the highest specific permission is used.
     *
     * @param uuid       The player UUID.
     * @param command    The command without the leading "/".
     * @param originalPrice The original price value.
     * @return The reduced price value, or the original value if no reduction permission is found.
     */
    private static double applyPriceReduction(@Nonnull UUID uuid, @Nonnull String command, double originalPrice) {
        // If original price is 0, no reduction applies
        if (originalPrice <= 0) {
            return 0;
        }

        // Format: essentialsplus.{command}.reduce.price.{amount}
        String basePermission = "essentialsplus." + command + ".reduce.price";
        
        // Check for infinite permission first
        if (PermissionsModule.get().hasPermission(uuid, basePermission + ".infinite") == Boolean.TRUE) {
            return 0;
        }

        // Flat subtraction with a floor of 0. A price of 10.0 with reduce.price.5 becomes 5.0, and
        // with reduce.price.15 it becomes 0.
        int reduction = PermissionUtil.getHighestIntPermission(uuid, basePermission);

        if (reduction > 0) {
            // Apply reduction, but don't go below 0
            return Math.max(0, originalPrice - reduction);
        }

        // No reduction permission found, return original value
        return originalPrice;
    }

    /**
     * Creates a modified copy of a CommandInterceptionConfig with adjusted values.
     *
     * @param originalConfig The original configuration.
     * @param warmupMs      The modified warmup time in milliseconds.
     * @param cooldownMs    The modified cooldown time in milliseconds.
     * @param price         The modified price value.
     * @return A new CommandInterceptionConfig with the modified values (copy of original).
     */
    @Nonnull
    private static ConfigManager.CommandInterceptionConfig createModifiedConfig(
            @Nonnull ConfigManager.CommandInterceptionConfig originalConfig,
            long warmupMs, long cooldownMs, double price) {
        
        ConfigManager.CommandInterceptionConfig modified = new ConfigManager.CommandInterceptionConfig(
            originalConfig.getCommand(),
            price,
            warmupMs + "ms",
            cooldownMs + "ms",
            originalConfig.isWarmupMovementAllowed()
        );
        
        return modified;
    }

    @Nullable
    private static ConfigManager.CommandInterceptionConfig findConfig(@Nonnull String command) {
        ConfigManager config = EssentialsPlus.getConfigManager();
        // A missing config manager or command list is treated like an unconfigured command, and
        // the command is allowed.
        if (config == null || config.getCommandInterceptions() == null || 
            config.getCommandInterceptions().getCommands() == null) {
            return null;
        }

        for (ConfigManager.CommandInterceptionConfig interceptionConfig : config.getCommandInterceptions().getCommands()) {
            String configName = interceptionConfig.getCommand();
            if (configName != null) {
                String normalizedConfigName = configName.startsWith("/") ? configName.substring(1) : configName;
                // Configured names may carry a leading "/" and are compared ignoring case. When
                // names are duplicated, the first entry in the list wins.
                if (normalizedConfigName.equalsIgnoreCase(command)) {
                    return interceptionConfig;
                }
            }
        }
        return null;
    }

    /**
     * Clears all internal data (cooldowns, warmups).
     */
    public static void clear() {
        commandCooldowns.clear();
        activeWarmups.clear();
    }

    /**
     * Shuts down the warmup scheduler during plugin shutdown.
     */
    public static void shutdown() {
        // With default policy, a ScheduledThreadPoolExecutor still runs delayed tasks that were
        // queued before shutdown(). Pending warmups get up to 5 seconds to fire, and shutdownNow()
        // drops whatever is still queued.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag that the caught InterruptedException cleared, so callers
            // further up still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Executes a command with cooldown, price, and warmup checks.
     *
     * @param player   The player executing the command.
     * @param command  The command name (without "/").
     * @param world    The game world in which to execute the command.
     * @param executor The runnable to execute if allowed.
     * @return True if the command was directly executed or a warmup was started; false if blocked by cooldown or insufficient balance.
     */
    public static boolean executeWithInterception(@Nonnull PlayerRef player, @Nonnull String command,
                                                  @Nonnull World world, @Nonnull Runnable executor) {
        InterceptionResult result = checkCommand(player, command);

        switch (result.getStatus()) {
            case COOLDOWN_ACTIVE -> {
                String remainingTime = TimeUtil.formatTime(result.getTimeMillis());
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.cooldown.commands", Map.of("{time}", remainingTime));
                return false;
            }
            case PRICE_INSUFFICIENT -> {
                // The shortfall is price minus current balance. A price of 50 with a balance of 20
                // reports 30.
                String missingAmount = EconomyProvider.formatCurrency(result.getConfig().getPrice() - EconomyProvider.getBalance(player.getUuid()).join());
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.commands.insufficient_funds", Map.of("{amount}", missingAmount));
                return false;
            }
            case WARMUP_REQUIRED -> {
                // Deduct price if present
                if (result.getConfig() != null && result.getConfig().getPrice() > 0) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.commands", Map.of("{price}", EconomyProvider.formatCurrency(result.getConfig().getPrice())));

                    // The price is charged when the warmup starts, not when the command finally
                    // runs after it.
                    EconomyProvider.decreaseBalance(player.getUuid(), result.getConfig().getPrice(), "Command usage: /" + command).join();
                }

                String warmupTime = TimeUtil.formatTime(result.getConfig().getWarmupMillis());

                if (result.getConfig().isWarmupMovementAllowed()) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.commands", Map.of("{time}", warmupTime));
                } else {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.commands.no_move", Map.of("{time}", warmupTime));
                }

                String cmd = command.startsWith("/") ? command.substring(1) : command;
                CommandWarmup warmup = new CommandWarmup(player, cmd, System.currentTimeMillis(),
                    result.getConfig().getWarmupMillis(), result.getConfig().isWarmupMovementAllowed(), false);

                // Register the warmup
                activeWarmups.computeIfAbsent(player.getUuid(), k -> new ConcurrentHashMap<>())
                    .put(cmd, warmup);

                try {
                    scheduler.schedule(() -> {
                        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(player.getUuid());
                        // remove() returns non-null only while this warmup is still registered.
                        // removeWarmup, removeAllWarmups, removePlayer and clear therefore cancel
                        // a pending warmup just by dropping its entry, and the delayed task then
                        // does nothing.
                        if (playerWarmups != null && playerWarmups.remove(cmd) != null) {
                            if (playerWarmups.isEmpty()) {
                                activeWarmups.remove(player.getUuid());
                            }
                            // The world is checked again after the delay, because it may have shut
                            // down during the warmup.
                            if (!world.isAlive()) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot execute command /" + command + " after warmup: target world is shutting down or has shut down.");
                                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.commands.world_unavailable");
                                return;
                            }
                            // The executor runs on the world thread. The cooldown starts only
                            // after it returns, so it counts from execution time, and it is never
                            // set if the executor throws.
                            world.execute(() -> {
                                executor.run();
                                setCooldown(player.getUuid(), command, result.getConfig().getCooldownMillis());
                            });
                        }
                    }, result.getConfig().getWarmupMillis(), TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    LOGGER.at(Level.INFO).log("[EssentiasPlus] Failed to schedule command warmup for /" + command, e);
                    MessageUtils.sendTranslatedWithOldTag(player, "An error occurred while starting the warmup for this command. Please try again later.");
                    removeWarmup(player.getUuid(), cmd);
                }

                return true;
            }
            case WARMUP_PENDING -> {
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.commands.pending");
                return false;
            }
            default -> {
                if (result.getConfig() != null && result.getConfig().getPrice() > 0) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.commands", Map.of("{price}", EconomyProvider.formatCurrency(result.getConfig().getPrice())));
                    EconomyProvider.decreaseBalance(player.getUuid(), result.getConfig().getPrice(), "Command usage: /" + command).join();
                }

                if (!world.isAlive()) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot execute command /" + command + ": target world is shutting down or has shut down.");
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.commands.world_unavailable");
                    return false;
                }

                // Unlike the teleport variant, the executor runs directly on the calling thread.
                // The cooldown is recorded right after it.
                executor.run();
                if (result.getConfig() != null) {
                    setCooldown(player.getUuid(), command, result.getConfig().getCooldownMillis());
                }

                return true;
            }
        }
    }

    public static void executeWithInterception(@Nonnull CommandContext context, @Nonnull String commandName, @Nonnull Runnable executor) {
        // Only players are intercepted. Other senders run the command with no cooldown, price or
        // warmup.
        if (context.isPlayer()) {
            UUID senderUuid = context.sender().getUuid();
            PlayerRef playerRef = Universe.get().getPlayer(senderUuid);

            // When the sender cannot be resolved to a PlayerRef, diagnostics are logged and the
            // command still runs, without interception.
            if (playerRef == null) {
                String senderDisplayName = context.sender().getUsername();
                LOGGER.at(Level.INFO).log("[EssentialsPlus] [InterceptionDebug] Resolving sender for /" + commandName
                    + " | senderUuid=" + senderUuid
                    + " | senderDisplayName='" + senderDisplayName + "'"
                    + " | senderType=" + context.sender().getClass().getName());
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] [InterceptionDebug] Could not resolve PlayerRef for interception on /" + commandName
                    + " (senderUuid=" + senderUuid + ", senderDisplayName='" + senderDisplayName + "'). Executing without interception.");
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] [InterceptionDebug] Online players (username snapshot): " + getOnlinePlayerUsernamesSnapshot());
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] [InterceptionDebug] Name candidates for senderDisplayName='" + senderDisplayName + "': " + getPotentialNameMatches(senderDisplayName));
                executor.run();
                return;
            }

            World world = Universe.get().getWorld(playerRef.getWorldUuid());
            if (world != null) {
                executeWithInterception(playerRef, commandName, world, executor);
            } else {
                // Without a resolvable world there is nowhere to schedule the warmup, so the
                // command runs without interception.
                executor.run();
            }
        } else {
            executor.run();
        }
    }

    @Nonnull
    private static String getOnlinePlayerUsernamesSnapshot() {
        Collection<PlayerRef> onlinePlayers = Universe.get().getPlayers();
        if (onlinePlayers == null || onlinePlayers.isEmpty()) {
            return "<none>";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("count=").append(onlinePlayers.size()).append(" [");

        boolean first = true;
        for (PlayerRef onlinePlayer : onlinePlayers) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(onlinePlayer.getUsername());
        }
        sb.append(']');
        return sb.toString();
    }

    @Nonnull
    private static String getPotentialNameMatches(@Nonnull String senderDisplayName) {
        Collection<PlayerRef> onlinePlayers = Universe.get().getPlayers();
        if (onlinePlayers == null || onlinePlayers.isEmpty()) {
            return "<none>";
        }

        // Matching is trimmed and case-insensitive, and accepts a substring in either direction.
        // The result only feeds the diagnostic log above.
        String normalizedDisplayName = senderDisplayName.trim();
        if (normalizedDisplayName.isEmpty()) {
            return "<empty sender display name>";
        }

        String lowerDisplayName = normalizedDisplayName.toLowerCase();
        StringBuilder sb = new StringBuilder();
        int matches = 0;

        for (PlayerRef onlinePlayer : onlinePlayers) {
            String username = onlinePlayer.getUsername();
            String lowerUsername = username.toLowerCase();
            if (lowerUsername.equals(lowerDisplayName)
                || lowerUsername.contains(lowerDisplayName)
                || lowerDisplayName.contains(lowerUsername)) {
                if (matches > 0) {
                    sb.append(", ");
                }
                sb.append(username)
                    .append("(")
                    .append(onlinePlayer.getUuid())
                    .append(")");
                matches++;
            }
        }

        return matches > 0 ? sb.toString() : "<none>";
    }

    /**
     * Executes a teleport command with cooldown, warmup, and price checks.
     *
     * @param player           The player executing the command.
     * @param command          The command name (without "/").
     * @param world            The game world in which to execute the command.
     * @param warmupAction     Not used by this method.
     * @param teleportType     Not used by this method.
     * @param immediateExecutor The runnable executed on the world thread, directly or after the warmup.
     * @return True if the command was directly executed or a warmup was started; false if blocked by cooldown or insufficient balance.
     */
    public static boolean executeWithTeleportInterception(@Nonnull PlayerRef player, @Nonnull String command,
                                                          @Nonnull World world, @Nonnull TeleportWarmupAction warmupAction,
                                                          @Nonnull TeleportManager.TeleportType teleportType,
                                                          @Nonnull Runnable immediateExecutor) {
        InterceptionResult result = checkCommand(player, command);

        switch (result.getStatus()) {
            case COOLDOWN_ACTIVE -> {
                String remainingTime = TimeUtil.formatTime(result.getTimeMillis());
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.cooldown.teleport", Map.of("{time}", remainingTime));
                return false;
            }
            case PRICE_INSUFFICIENT -> {
                String missingAmount = EconomyProvider.formatCurrency(result.getConfig().getPrice() - EconomyProvider.getBalance(player.getUuid()).join());
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.teleport.insufficient_funds", Map.of("{amount}", missingAmount));
                return false;
            }
            case WARMUP_REQUIRED -> {
                // Deduct price if present
                if (result.getConfig() != null && result.getConfig().getPrice() > 0) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.teleport", Map.of("{price}", EconomyProvider.formatCurrency(result.getConfig().getPrice())));

                    // The price is charged when the warmup starts, not when the teleport finally
                    // runs after it.
                    EconomyProvider.decreaseBalance(player.getUuid(), result.getConfig().getPrice(), "Command usage: /" + command).join();
                }

                // Announce the warmup
                String warmupTime = TimeUtil.formatTime(result.getConfig().getWarmupMillis());

                if (result.getConfig().isWarmupMovementAllowed()) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.teleport", Map.of("{time}", warmupTime));
                } else {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.teleport.no_move", Map.of("{time}", warmupTime));
                }

                String cmd = command.startsWith("/") ? command.substring(1) : command;
                // Register the warmup
                CommandWarmup warmup = new CommandWarmup(player, cmd, System.currentTimeMillis(),
                    result.getConfig().getWarmupMillis(), result.getConfig().isWarmupMovementAllowed(),
                    true);

                activeWarmups.computeIfAbsent(player.getUuid(), k -> new ConcurrentHashMap<>())
                    .put(cmd, warmup);

                try {
                    // Schedule the warmup execution
                    scheduler.schedule(() -> {
                        Map<String, CommandWarmup> playerWarmups = activeWarmups.get(player.getUuid());
                        if (playerWarmups != null && playerWarmups.remove(cmd) != null) {
                            // Warmup successful → execute action
                            if (playerWarmups.isEmpty()) {
                                activeWarmups.remove(player.getUuid());
                            }
                            if (!world.isAlive()) {
                                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot execute teleport command /" + command + " after warmup: target world is shutting down or has shut down.");
                                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.teleport.world_unavailable");
                                return;
                            }
                            // The cooldown is set inside the world task, after the teleport action
                            // has run on the world thread.
                            world.execute(() -> {
                                // Execute on world thread
                                immediateExecutor.run();
                                setCooldown(player.getUuid(), command, result.getConfig().getCooldownMillis());
                            });
                        }
                    }, result.getConfig().getWarmupMillis(), TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    LOGGER.at(Level.INFO).log("[EssentiasPlus] Failed to schedule command warmup for /" + command, e);
                    MessageUtils.sendTranslatedWithOldTag(player, "An error occurred while starting the warmup for this command. Please try again later.");
                    removeWarmup(player.getUuid(), cmd);
                }

                return true;
            }
            case WARMUP_PENDING -> {
                MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.teleport.pending");
                return false;
            }
            default -> {
                if (result.getConfig() != null && result.getConfig().getPrice() > 0) {
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.price.teleport", Map.of("{price}", EconomyProvider.formatCurrency(result.getConfig().getPrice())));
                    EconomyProvider.decreaseBalance(player.getUuid(), result.getConfig().getPrice(), "Command usage: /" + command).join();
                }

                if (!world.isAlive()) {
                    LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot execute teleport command /" + command + ": target world is shutting down or has shut down.");
                    MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.warmup.teleport.world_unavailable");
                    return false;
                }

                // The action is queued to the world thread, so this method returns true before the
                // teleport has actually run.
                world.execute(() -> {
                    // Execute command immediately without teleport timer
                    immediateExecutor.run();
                    if (result.getConfig() != null) {
                        setCooldown(player.getUuid(), command, result.getConfig().getCooldownMillis());
                    }
                });

                return true;
            }
        }
    }
}
