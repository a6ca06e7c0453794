/*
 * Blocks chat from muted players. For each chat event it asks the user manager whether the
 * sender's UUID is muted. If so, it cancels the event and tells the sender the reason, and either
 * that the mute is permanent or how long is left. Debug-level log lines trace each pass, and an
 * info line records every blocked message with its content. Any exception inside the handler is
 * logged as severe and kept from reaching the event's caller.
 */
package de.rennetia.essentialsplus.features.communication.mute.commands;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class EventListenerMute {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static void onChat(@Nonnull PlayerChatEvent e) {
        String playerName = "Unknown";
        try {
            playerName = e.getSender().getUsername();

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] EventListenerMute.onChat START");
            // Check if player is muted
            if (EssentialsPlus.getUserManager().isMuted(e.getSender().getUuid())) {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] Player is muted, cancelling message: " + e.getContent());
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Muted player " + playerName + " attempted to chat, cancelling message: " + e.getContent());
                // Cancelling comes before the mute details are read, so if those lookups throw,
                // the message stays blocked and only the notice to the player is lost.
                e.setCancelled(true);

                // Get mute information
                String reason = EssentialsPlus.getUserManager().getMuteReason(e.getSender().getUuid());
                long remainingTime = EssentialsPlus.getUserManager().getRemainingMuteTime(e.getSender().getUuid());

                // The code treats -1 as a permanent mute. Any other value is formatted below as
                // the time left.
                if (remainingTime == -1) {
                    // Permanent mute
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] Mute is permanent, reason: " + reason);
                    MessageUtils.sendTranslated(e.getSender(), "essentialsplus.mute.chat.permanent", Map.of("{reason}", reason));
                } else {
                    // Temporary mute
                    final String timeLeft = TimeUtil.formatTimeReadable(e.getSender(), remainingTime);
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] Mute is temporary, time left: " + timeLeft + ", reason: " + reason);
                    MessageUtils.sendTranslated(e.getSender(), "essentialsplus.mute.chat.temporary", Map.of("{time}", timeLeft, "{reason}", reason));
                }
            } else {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] Player is not muted");

            }
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerMute.onChat] [" + playerName + "] EventListenerMute.onChat END");

        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [EventListenerMute.onChat] EXCEPTION in EventListenerMute.onChat: " + ex.getMessage());
        }
    }

}
