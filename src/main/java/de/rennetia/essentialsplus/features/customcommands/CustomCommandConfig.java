package de.rennetia.essentialsplus.features.customcommands;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for Custom Commands feature.
 *
 * Example config:
 * ```json
 * {
 *   "commands": [
 *     {
 *       "command": "hub",
 *       "aliases": ["lobby", "spawn"],
 *       "description": "Teleport to the server lobby",
 *       "runAsServer": [
 *         "/warp spawn {player}"
 *       ],
 *       "runAsPlayer": [
 *         "/lobby"
 *       ],
 *       "messages": [
 *         "<green>Teleporting to lobby...</green>"
 *       ]
 *     },
 *     {
 *       "command": "heal",
 *       "aliases": ["h"],
 *       "description": "Heal yourself to full health",
 *       "runAsServer": [
 *         "/heal"
 *       ],
 *       "messages": [
 *         "<green>You have been healed!</green>"
 *       ]
 *     }
 *   ]
 * }
 * ```
 *
 * Variables available:
 * - {player} - Player's name
 */
public class CustomCommandConfig {

    @SerializedName("commands")
    private List<CustomCommandDefinition> commands = new ArrayList<>();

    public CustomCommandConfig() {
        // Add default example commands
        this.commands = createDefaultCommands();
    }

    private static List<CustomCommandDefinition> createDefaultCommands() {
        List<CustomCommandDefinition> defaults = new ArrayList<>();

        // Example 1: Server Lobby Command
        CustomCommandDefinition lobby = new CustomCommandDefinition();
        lobby.setCommand("/lobby");
        lobby.setAliases(List.of("/hub"));
        lobby.setDescription("Teleport to the server lobby");
        lobby.setRunAsPlayer(List.of("/warp spawn"));
        lobby.setMessages(List.of(
            "<gradient:#00acf2:#7289DA>Teleporting to lobby...</gradient>"
        ));
        defaults.add(lobby);

        // Example 2: Support Ticket Command
        CustomCommandDefinition ticket = new CustomCommandDefinition();
        ticket.setCommand("/ticket");
        ticket.setAliases(List.of("/support"));
        ticket.setDescription("Provides information on how to submit a support ticket");
        ticket.setMessages(List.of(
            "<gold>Need help? Submit a support ticket at:</gold>",
            "<yellow><url:https://support.example.com>https://support.example.com</url></yellow>",
            "<gray>Our team will assist you as soon as possible!</gray>"
        ));
        defaults.add(ticket);

        // Example 2b: GMC (Creative Mode)
        CustomCommandDefinition gmc = new CustomCommandDefinition();
        gmc.setCommand("/gmc");
        gmc.setDescription("Set your gamemode to creative");
        gmc.setRunAsPlayer(List.of("/gamemode creative"));
        defaults.add(gmc);

        // Example 2c: GMA (Adventure Mode)
        CustomCommandDefinition gma = new CustomCommandDefinition();
        gma.setCommand("/gma");
        gma.setAliases(List.of("/gms"));
        gma.setDescription("Set your gamemode to adventure");
        gma.setRunAsPlayer(List.of("/gamemode adventure"));
        defaults.add(gma);

        // Example 3: Daily Bonus Command
        CustomCommandDefinition bonus = new CustomCommandDefinition();
        bonus.setCommand("/bonus");
        bonus.setDescription("Claim your daily bonus");
        bonus.setRunAsServer(List.of(
            "/kit bonus {player}",
            "/eco add {player} 25",
            "/broadcast <gold>{player}</gold> <white>has bonus the daily bonus! <yellow>/bonus</yellow></white>"
        ));
        bonus.setMessages(List.of(
            "<gray>You received your bonus reward!</gray>"
        ));
        defaults.add(bonus);

        return defaults;
    }

    @Nonnull
    public List<CustomCommandDefinition> getCommands() {
        return commands;
    }

    public void setCommands(@Nonnull List<CustomCommandDefinition> commands) {
        this.commands = commands;
    }

    /**
     * Definition of a custom command.
     */
    public static class CustomCommandDefinition {
        @SerializedName("command")
        private String command; // Command name, optionally with a leading slash (e.g., "/hub")

        @SerializedName("description")
        private String description = "Custom command";

        @SerializedName("aliases")
        private List<String> aliases = new ArrayList<>();

        @SerializedName("runAsServer")
        private List<String> runAsServer = new ArrayList<>(); // Commands to run as console

        @SerializedName("runAsPlayer")
        private List<String> runAsPlayer = new ArrayList<>(); // Commands to run as the player

        @SerializedName("messages")
        private List<String> messages = new ArrayList<>(); // Messages to send to player

        /**
         * Gets the command name as configured, or "unknown" if unset.
         *
         * @return The command name
         */
        @Nonnull
        public String getCommand() {
            return command != null ? command : "unknown";
        }

        /**
         * Sets the command name (a leading slash is allowed).
         *
         * @param command The command name (e.g., "/hub", "lobby")
         */
        public void setCommand(@Nonnull String command) {
            this.command = command;
        }

        @Nonnull
        public String getDescription() {
            return description != null ? description : "Custom command";
        }

        public void setDescription(@Nonnull String description) {
            this.description = description;
        }

        @Nonnull
        public List<String> getAliases() {
            List<String> normalizedAliases = new ArrayList<>();
            if (aliases != null && !aliases.isEmpty()) {
                for (String alias : aliases) {
                    if (alias.startsWith("/")) {
                        normalizedAliases.add(alias.substring(1));
                    } else {
                        normalizedAliases.add(alias);
                    }
                }
            }
            return normalizedAliases;
        }

        public void setAliases(@Nonnull List<String> aliases) {
            this.aliases = aliases;
        }

        @Nullable
        public String getPermission() {
            String commandName = getCommand().toLowerCase();
            if (commandName.startsWith("/")) {
                commandName = commandName.substring(1);
            }
            return "essentialsplus.customcommands." + commandName;
        }

        @Nonnull
        public List<String> getRunAsServer() {
            return runAsServer != null ? runAsServer : new ArrayList<>();
        }

        public void setRunAsServer(@Nonnull List<String> runAsServer) {
            this.runAsServer = runAsServer;
        }

        @Nonnull
        public List<String> getRunAsPlayer() {
            return runAsPlayer != null ? runAsPlayer : new ArrayList<>();
        }

        public void setRunAsPlayer(@Nonnull List<String> runAsPlayer) {
            this.runAsPlayer = runAsPlayer;
        }

        @Nonnull
        public List<String> getMessages() {
            return messages != null ? messages : new ArrayList<>();
        }

        public void setMessages(@Nonnull List<String> messages) {
            this.messages = messages;
        }

        /**
         * Validates the command definition.
         *
         * @return true if valid, false otherwise
         */
        public boolean isValid() {
            return command != null && !command.trim().isEmpty();
        }
    }
}
