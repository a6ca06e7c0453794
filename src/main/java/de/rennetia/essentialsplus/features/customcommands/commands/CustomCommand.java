package de.rennetia.essentialsplus.features.customcommands.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.CommandsUtils;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;
import de.rennetia.essentialsplus.features.customcommands.CustomCommandConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Repräsentiert einen benutzerdefinierten Befehl, der aus der Konfiguration geladen wird.
 */
public class CustomCommand extends AbstractPlayerCommand {

    private CustomCommandConfig.CustomCommandDefinition definition;

    /**
     * Erstellt einen neuen benutzerdefinierten Befehl.
     *
     * @param definition Die Definition des Befehls aus der Konfigurationsdatei.
     * @param commandName Der Name des Befehls ohne den führenden Schrägstrich.
     */
    public CustomCommand(@Nonnull CustomCommandConfig.CustomCommandDefinition definition, String commandName) {
        super(commandName, definition.getDescription()); // Verwende den übergebenen commandName statt definition.getCommand()
        this.definition = definition;

        if (!definition.getAliases().isEmpty()) {
            this.addAliases(definition.getAliases().toArray(new String[0]));
        }

        if (definition.getPermission() != null && !definition.getPermission().isEmpty()) {
            this.requirePermission(definition.getPermission());
        }
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // After /essentialsplus reload the host keeps this registered command: run the definition the config now holds
        CustomCommand current = EssentialsPlus.getCustomCommandManager().getCustomCommand(getName());
        if (current != null) {
            definition = current.definition;
        }
        try {
            CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
                executeServerCommands(playerRef);
                executePlayerCommands(context, playerRef);
                sendMessages(playerRef);
            });
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Error executing custom command '" + definition.getCommand() + "'", e);
        }
    }

    /**
     * Führt alle für den Spieler definierten Server-Befehle aus.
     * Ersetzt Platzhalter vor der Ausführung.
     *
     * @param playerRef Der Spieler, für den die Platzhalter ersetzt werden.
     */
    private void executeServerCommands(@Nonnull PlayerRef playerRef) {
        for (String command : definition.getRunAsServer()) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }

            // 1. Resolve Placeholders
            String resolvedCommand = PlaceholderResolver.resolve(command, playerRef);
            
            // 2. Entferne führenden Schrägstrich falls vorhanden
            if (resolvedCommand.startsWith("/")) {
                resolvedCommand = resolvedCommand.substring(1);
            }
            
            // 3. Validate
            String finalResolvedCommand = resolvedCommand;
            if (resolvedCommand.toLowerCase().startsWith(this.getName().toLowerCase()) ||
                this.getAliases().stream().anyMatch(alias ->
                        finalResolvedCommand.toLowerCase().startsWith(alias.toLowerCase()))) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping execution of the 'runAsServer' command '/" + resolvedCommand + "' to prevent recursion.");
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] This is likely a configuration error.");
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] A CustomCommand should never call itself via runAsServer or runAsPlayer.");
                continue;
            }
            
            // 4. Execute
            LOGGER.at(Level.FINE).log("[EssentialsPlus] Executing server command: " + resolvedCommand);
            CommandsUtils.executeServerCommand(resolvedCommand);
        }
    }

    /**
     * Führt alle für den Spieler definierten Spieler-Befehle aus.
     * Ersetzt Platzhalter vor der Ausführung.
     *
     * @param context Der aktuelle Befehlskontext.
     * @param playerRef Der Spieler, für den die Platzhalter ersetzt werden.
     */
    private void executePlayerCommands(@Nonnull CommandContext context, @Nonnull PlayerRef playerRef) {
        for (String command : definition.getRunAsPlayer()) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }

            // 1. Resolve Placeholders
            String resolvedCommand = PlaceholderResolver.resolve(command, playerRef);
            
            // 2. Entferne führenden Schrägstrich falls vorhanden
            if (resolvedCommand.startsWith("/")) {
                resolvedCommand = resolvedCommand.substring(1);
            }
            
            // 3. Validate
            String finalResolvedCommand = resolvedCommand;
            if (resolvedCommand.toLowerCase().startsWith(this.getName().toLowerCase()) ||
                this.getAliases().stream().anyMatch(alias ->
                        finalResolvedCommand.toLowerCase().startsWith(alias.toLowerCase()))) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping execution of the 'runAsPlayer' command '/" + resolvedCommand + "' to prevent recursion.");
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] This is likely a configuration error.");
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] A CustomCommand should never call itself via runAsServer or runAsPlayer.");
                continue;
            }
            
            // 4. Execute
            LOGGER.at(Level.FINE).log("[EssentialsPlus] Executing player command: " + resolvedCommand);
            CommandsUtils.executePlayerCommand(playerRef, resolvedCommand);
        }
    }

    /**
     * Sendet die für den Spieler definierten Nachrichten.
     * Ersetzt Platzhalter und parst Farbcodes.
     *
     * @param playerRef Der Spieler, der die Nachricht empfängt.
     */
    private void sendMessages(@Nonnull PlayerRef playerRef) {
        if (definition.getMessages() == null || definition.getMessages().isEmpty()) {
            return;
        }

        List<String> messages = new ArrayList<>();
        for (String message : definition.getMessages()) {
            if (message == null || message.trim().isEmpty()) {
                continue;
            }

            // 1. Resolve Placeholders
            String resolvedMessage = PlaceholderResolver.resolve(message, playerRef);
            messages.add(resolvedMessage);
        }

        // 2. Parse Color Codes
        String combinedMessage = String.join("\n", messages);
        playerRef.sendMessage(ColoredTextParser.parseToMessage(combinedMessage));
    }

    /**
     * Gibt die Definition dieses benutzerdefinierten Befehls zurück.
     *
     * @return Die Konfiguration des Befehls.
     */
    @Nonnull
    public CustomCommandConfig.CustomCommandDefinition getDefinition() {
        return definition;
    }
}
