package de.rennetia.essentialsplus.listeners;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.api.LuckPermsUtil;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Utility class for handling chat events and formatting.
 */
public class ChatListener {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Handle player chat with the new chat system.
     * Formats the message with group prefix and broadcasts it to all online players.
     * This method marks the original event as cancelled and sends formatted messages.
     */
    public static void handlePlayerChat(@Nonnull PlayerChatEvent event) {
        ConfigManager.ChatConfig config = EssentialsPlus.getConfigManager().getChat();

        // Skip if player is muted
        if (EssentialsPlus.getUserManager().isMuted(event.getSender().getUuid())) {
            return;
        }

        // Skip if chat formatting is disabled
        if (!config.isEnabled()) {
            return;
        }

        // Don't process events that are already cancelled
        if (event.isCancelled() && !config.isIgnoreChatCancellations()) {
            return;
        }

        // Log the message
        LOGGER.at(Level.INFO).log("CHAT: " + event.getSender().getUsername() + ": " + event.getContent());

        // Format the message
        String formattedMessage = formatChatMessage(event, config);
        Message message = ColoredTextParser.parseToMessage(formattedMessage);

        // Cancel the original event to prevent it from being sent by the server
        event.setCancelled(true);

        // Send the formatted message to all online players, respecting ignore lists
        for (PlayerRef targetRef : Universe.get().getPlayers()) {
            // Skip targets that ignore the sender (if ignore system is active)
            if (IgnoreManager.isEnabled() && IgnoreManager.isBlockChatEnabled() &&
                IgnoreManager.isIgnored(targetRef.getUuid(), event.getSender().getUuid())) {
                continue;
            }

            targetRef.sendMessage(message);
        }
    }

    /**
     * Format a chat message using the configured format with placeholders.
     */
    private static String formatChatMessage(@Nonnull PlayerChatEvent event, ConfigManager.ChatConfig config) {
        ConfigManager.GroupSystemConfig groupSystem = EssentialsPlus.getConfigManager().getGroupSystem();

        // Get player's primary group
        String groupName;
        if (groupSystem.isSyncWithLuckPerms() && LuckPermsUtil.isLuckPermsAvailable()) {
            groupName = LuckPermsUtil.getPrimaryGroup(event.getSender().getUuid());
        } else {
            Set<String> playerGroups = PermissionsModule.get().getGroupsForUser(event.getSender().getUuid());
            groupName = groupSystem.getHighestPriorityGroup(playerGroups);
        }

        // Get the chat format for this group
        String chatFormat = config.getGroupChatFromString(groupName);

        // Get the message content
        String chatMessage = event.getContent();
        if (chatMessage.startsWith(event.getSender().getUsername() + ": ")) {
            chatMessage = chatMessage.substring((event.getSender().getUsername() + ": ").length());
        }

        // Replace placeholders using the shared PlaceholderResolver
        String formattedMessage = PlaceholderResolver.resolve(chatFormat, event.getSender(),
                Map.of("{message}", chatMessage));

        return formattedMessage;
    }

}
