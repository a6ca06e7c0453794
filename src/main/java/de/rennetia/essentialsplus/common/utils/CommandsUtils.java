package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Utility class for command execution.
 */
public class CommandsUtils {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Executes a command as the server console.
     *
     * @param command The command to execute (without leading slash)
     */
    public static void executeServerCommand(@Nonnull String command) {
        try {
            CommandManager.get().handleCommand(ConsoleSender.INSTANCE, command);
            LOGGER.at(Level.FINE).log("[EssentialsPlus] Executed server command: /" + command);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to execute server command /" + command + ": " + e.getMessage());
        }
    }

    /**
     * Executes a command as a specific player.
     *
     * @param playerRef The player to execute the command as
     * @param command The command to execute (without leading slash)
     */
    public static void executePlayerCommand(@Nonnull PlayerRef playerRef, @Nonnull String command) {
        try {
            CommandManager.get().handleCommand(playerRef, command);
            LOGGER.at(Level.FINE).log("[EssentialsPlus] Executed player command for " + playerRef.getUsername() + ": /" + command);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to execute player command /" + command + " for " + playerRef.getUsername() + ": " + e.getMessage());
        }
    }

    /**
     * Removes the leading slash from a command if present.
     *
     * @param command The command
     * @return The command without leading slash
     */
    @Nonnull
    public static String removeLeadingSlash(@Nonnull String command) {
        if (command.startsWith("/")) {
            return command.substring(1);
        }
        return command;
    }
}
