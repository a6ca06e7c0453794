package de.rennetia.essentialsplus.features.customcommands;

import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.features.customcommands.commands.CustomCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for custom commands in EssentialsPlus.
 * <p>
 * Handles loading and registering custom commands defined in the configuration.
 * </p>
 * <p>
 * A custom command can define:
 * <ul>
 *   <li><b>Server Commands:</b> Commands executed as the console</li>
 *   <li><b>Player Commands:</b> Commands executed as the player</li>
 *   <li><b>Messages:</b> Custom messages sent to players</li>
 * </ul>
 * </p>
 *
 * @see CustomCommandConfig
 * @see CustomCommandConfig.CustomCommandDefinition
 */
public class CustomCommandManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private final EssentialsPlus plugin;

    /** Map of registered custom commands by name */
    private final Map<String, CustomCommand> registeredCommands = new HashMap<>();

    /**
     * Creates a new CustomCommandManager.
     *
     * @param plugin The EssentialsPlus plugin instance
     */
    public CustomCommandManager(@Nonnull EssentialsPlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads all custom commands from the configuration and registers them.
     */
    public void loadCustomCommands() {
        LOGGER.at(Level.INFO).log("[EssentialsPlus] Loading custom commands...");

        CustomCommandConfig config = EssentialsPlus.getConfigManager().getCustomCommands();
        if (config == null) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Custom command config is null, skipping...");
            return;
        }

        List<CustomCommandConfig.CustomCommandDefinition> definitions = config.getCommands();
        if (definitions == null || definitions.isEmpty()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] No custom commands defined in config");
            return;
        }

        int successCount = 0;
        int failCount = 0;

        for (CustomCommandConfig.CustomCommandDefinition definition : definitions) {
            try {
                if (registerCustomCommand(definition)) {
                    successCount++;
                } else {
                    failCount++;
                }
            } catch (Exception e) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to register custom command: " + definition.getCommand(), e);
                failCount++;
            }
        }

        LOGGER.at(Level.INFO).log(String.format("[EssentialsPlus] Custom commands loaded: %d successful, %d failed", successCount, failCount));
    }

    /**
     * Registers a single custom command.
     *
     * @param definition The command definition
     * @return true if registration was successful
     */
    private boolean registerCustomCommand(@Nonnull CustomCommandConfig.CustomCommandDefinition definition) {
        if (!definition.isValid()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid custom command definition (missing name)");
            return false;
        }

        String commandName = definition.getCommand().toLowerCase();

        // Ensure command name doesn't have a leading slash
        if (commandName.startsWith("/")) {
            commandName = commandName.substring(1);
        }

        // Check if command is already registered
        if (registeredCommands.containsKey(commandName)) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Custom command '" + commandName + "' is already registered, skipping...");
            return false;
        }

        // Validate command name (no spaces, starts with letter)
        if (!isValidCommandName(commandName)) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid command name: '" + commandName + "' (contains invalid characters)");
            return false;
        }

        // Create and register the custom command
        CustomCommand command = new CustomCommand(definition, commandName);

        try {
            plugin.getCommandRegistry().registerCommand(command);
            registeredCommands.put(commandName, command);

            LOGGER.at(Level.INFO).log(String.format("[EssentialsPlus] Registered custom command: /%s %s",
                commandName,
                definition.getAliases().isEmpty() ? "" : "(aliases: " + String.join(", ", definition.getAliases()) + ")"));
            return true;
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to register custom command: " + commandName, e);
            return false;
        }
    }

    /**
     * Validates a command name.
     *
     * @param name The command name to validate
     * @return true if valid
     */
    private boolean isValidCommandName(@Nonnull String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        // Ignore a leading slash
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        // Should start with a letter
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }

        // Should only contain alphanumeric characters, underscores, and hyphens
        return name.matches("^[a-zA-Z][a-zA-Z0-9_-]*$");
    }

    /**
     * Gets a registered custom command by name.
     *
     * @param name The command name
     * @return The custom command, or null if not found
     */
    @Nullable
    public CustomCommand getCustomCommand(@Nonnull String name) {
        return registeredCommands.get(name.toLowerCase());
    }

    /**
     * Gets all registered custom commands.
     *
     * @return A list of all registered custom commands
     */
    @Nonnull
    public List<CustomCommand> getAllCustomCommands() {
        return new ArrayList<>(registeredCommands.values());
    }

    /**
     * Checks if a command name is already registered.
     *
     * @param name The command name
     * @return true if the command exists
     */
    public boolean isRegistered(@Nonnull String name) {
        return registeredCommands.containsKey(name.toLowerCase());
    }

    /**
     * Gets the count of registered custom commands.
     *
     * @return The number of registered commands
     */
    public int getCommandCount() {
        return registeredCommands.size();
    }

    /**
     * Clears all registered custom commands.
     */
    public void clear() {
        registeredCommands.clear();
    }
}
