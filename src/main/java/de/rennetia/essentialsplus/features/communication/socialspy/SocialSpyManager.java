package de.rennetia.essentialsplus.features.communication.socialspy;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.Languages;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for social spy functionality in EssentialsPlus.
 * <p>
 * Tracks which players have social spy enabled and broadcasts private
 * messages to spying players who should not normally see them.
 * </p>
 * <p>
 * The social spy feature allows administrators to monitor private
 * conversations for moderation purposes.
 * </p>
 * <p>
 * This class is thread-safe using a {@link ConcurrentHashMap}.
 * </p>
 */
public class SocialSpyManager {

    /** Set of player UUIDs with social spy enabled (thread-safe) */
    private final Set<UUID> activeSocialSpies = ConcurrentHashMap.newKeySet();

    /**
     * Checks if a player has social spy enabled.
     *
     * @param playerUuid The player's UUID
     * @return true if social spy is enabled, false otherwise
     */
    public boolean isSocialSpyEnabled(@Nonnull UUID playerUuid) {
        return activeSocialSpies.contains(playerUuid);
    }

    /**
     * Toggles social spy for a player.
     * <p>
     * If enabled, this will disable it. If disabled, this will enable it.
     * </p>
     *
     * @param playerUuid The player's UUID
     * @return true if social spy is now enabled, false if now disabled
     */
    public boolean toggleSocialSpy(@Nonnull UUID playerUuid) {
        if (activeSocialSpies.contains(playerUuid)) {
            activeSocialSpies.remove(playerUuid);
            return false;
        } else {
            activeSocialSpies.add(playerUuid);
            return true;
        }
    }

    /**
     * Enables social spy for a player.
     *
     * @param playerUuid The player's UUID
     */
    public void enableSocialSpy(@Nonnull UUID playerUuid) {
        activeSocialSpies.add(playerUuid);
    }

    /**
     * Disables social spy for a player.
     *
     * @param playerUuid The player's UUID
     */
    public void disableSocialSpy(@Nonnull UUID playerUuid) {
        activeSocialSpies.remove(playerUuid);
    }

    /**
     * Broadcasts a social spy message to all players with social spy enabled.
     * Nothing is broadcast if the sender or receiver has the bypass permission;
     * the sender and receiver themselves are skipped.
     * Also sends the message to the server console.
     *
     * @param senderUuid The sender's UUID (used for bypass permission check, can be null)
     * @param senderName The sender's display name
     * @param receiverUuid The receiver's UUID (used for bypass permission check, can be null)
     * @param receiverName The receiver's display name
     * @param message The message content
     * @param type The message type
     */
    public void broadcastSocialSpy(@Nullable UUID senderUuid, @Nonnull String senderName,
                                 @Nullable UUID receiverUuid, @Nonnull String receiverName,
                                 @Nonnull String message, @Nonnull String type) {
        if (activeSocialSpies.isEmpty()) {
            return; // Quick exit if no one has social spy enabled
        }

        // Check if sender has bypass permission (skip if UUID is null)
        if (senderUuid != null && PermissionsModule.get().hasPermission(senderUuid, "essentialsplus.socialspy.bypass") == Boolean.TRUE) {
            return; // Sender has bypass permission
        }

        // Check if receiver has bypass permission (skip if UUID is null)
        if (receiverUuid != null && PermissionsModule.get().hasPermission(receiverUuid, "essentialsplus.socialspy.bypass") == Boolean.TRUE) {
            return; // Receiver has bypass permission
        }

        // Send to server console
        final String consoleKey = "essentialsplus.socialspy.format";
        String consoleText = Languages.getMessage(consoleKey, "en-US");
        consoleText = consoleText
                .replace("{type}", type)
                .replace("{sender}", senderName)
                .replace("{receiver}", receiverName)
                .replace("{message}", message);
        Message consoleMessage = ColoredTextParser.parseToMessage(consoleText);
        ConsoleSender.INSTANCE.sendMessage(consoleMessage);

        // Send to all players with social spy enabled
        for (UUID spyUuid : activeSocialSpies) {
            // Skip the sender and receiver themselves
            if (spyUuid.equals(senderUuid) || spyUuid.equals(receiverUuid)) {
                continue;
            }

            // Verify the spy player still has the required permission (in case it was revoked)
            PlayerRef spyPlayerRef = Universe.get().getPlayer(spyUuid);
            if (spyPlayerRef != null && PermissionsModule.get().hasPermission(spyUuid, "essentialsplus.socialspy.self") == Boolean.TRUE) {
                final String spyKey = "essentialsplus.socialspy.format";
                String spyText = MessageUtils.getTranslated(
                    spyPlayerRef,
                    spyKey,
                    Map.of(
                        "{type}", type,
                        "{sender}", senderName,
                        "{receiver}", receiverName,
                        "{message}", message
                    )
                );
                Message spyMessage = ColoredTextParser.parseToMessage(spyText);
                spyPlayerRef.sendMessage(spyMessage);
            } else {
                // Player no longer has permission or is offline, remove from social spy
                activeSocialSpies.remove(spyUuid);
            }
        }
    }

    /**
     * Gets the count of players with social spy enabled.
     *
     * @return The number of players with social spy enabled
     */
    public int getActiveSocialSpyCount() {
        return activeSocialSpies.size();
    }

    /**
     * Removes a player from the social spy list. Typically called when a player disconnects.
     *
     * @param playerUuid The player's UUID
     */
    public void removeOnDisconnect(@Nonnull UUID playerUuid) {
        activeSocialSpies.remove(playerUuid);
    }
}
