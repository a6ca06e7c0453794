/*
 * Blocks banned players during connection setup. The static handler asks the user manager whether
 * the connecting UUID is temp banned, then fetches the reason, remaining time and banning user. It
 * builds a multi-line message, sets it as the event reason and cancels the event. A remaining time
 * of -1 selects the permanent-ban text; any other value is rendered by formatTime as days and
 * hours, hours and minutes, minutes alone, or seconds alone. Any exception inside the handler is
 * logged at SEVERE instead of propagating.
 */
package de.rennetia.essentialsplus.features.moderation.tempban.commands;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public class EventListenerTempBan {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Every ban lookup is keyed by the event's UUID. A player who is not temp banned passes
     * through with only a debug log line.
     */
    public static void onPlayerConnect(@Nonnull PlayerSetupConnectEvent e) {
        String playerName = "Unknown";
        try {
            playerName = e.getUsername();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] EventListenerTempBan.onPlayerConnect START");
            if (EssentialsPlus.getUserManager().isTempBanned(e.getUuid())) {
                LOGGER.at(Level.INFO).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] Player is temp banned, blocking connection");
                String reason = EssentialsPlus.getUserManager().getBanReason(e.getUuid());
                long remainingTime = EssentialsPlus.getUserManager().getRemainingBanTime(e.getUuid());
                String bannedBy = EssentialsPlus.getUserManager().getBannedBy(e.getUuid());

                String message;
                // -1 marks a permanent ban, and the message then leaves out the remaining time.
                if (remainingTime == -1L) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] Ban is permanent, reason: " + reason);
                    message = "You are permanently banned from this server.\nReason: " + reason + "\nBanned by: " + bannedBy;
                } else {
                    String timeLeft = formatTime(remainingTime);
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] Ban is temporary, time left: " + timeLeft + ", reason: " + reason);
                    message = "You are temporarily banned from this server.\nReason: " + reason + "\nTime remaining: " + timeLeft + "\nBanned by: " + bannedBy;
                }

                // The reason text is attached first, then the event is cancelled.
                e.setReason(Message.raw(message));
                e.setCancelled(true);

                LOGGER.at(Level.INFO).log("[EssentialsPlus] Blocked banned player " + playerName + " from connecting");
            } else {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] Player is not temp banned");
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerTempBan.onPlayerConnect] [" + playerName + "] EventListenerTempBan.onPlayerConnect END");
        } catch (Exception ex) {
            LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [EventListenerTempBan.onPlayerConnect] EXCEPTION in EventListenerTempBan.onPlayerConnect: " + ex.getMessage());
        }

    }

    /**
     * Each unit is derived by integer division, so values truncate downward, and at most two units
     * are shown. For example, 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, which prints "1
     * day and 1 hour".
     */
    private static String formatTime(long millis) {
        long seconds = millis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24L;
        if (days > 0L) {
            long remainingHours = hours % 24L;
            // A zero hour remainder drops the second unit: 172800000 ms prints "2 days".
            return remainingHours > 0L ? days + " day" + (days > 1L ? "s" : "") + " and " + remainingHours + " hour" + (remainingHours > 1L ? "s" : "") : days + " day" + (days > 1L ? "s" : "");
        } else if (hours > 0L) {
            long remainingMinutes = minutes % 60L;
            // For example, 5400000 ms gives 90 minutes, so 1 hour with 30 left over, which prints
            // "1 hour and 30 minutes".
            return remainingMinutes > 0L ? hours + " hour" + (hours > 1L ? "s" : "") + " and " + remainingMinutes + " minute" + (remainingMinutes > 1L ? "s" : "") : hours + " hour" + (hours > 1L ? "s" : "");
        } else if (minutes > 0L) {
            return minutes + " minute" + (minutes > 1L ? "s" : "");
        } else {
            // Under a minute only seconds appear: 45000 ms prints "45 seconds" and 1000 ms prints
            // "1 second".
            return seconds + " second" + (seconds > 1L ? "s" : "");
        }
    }
}
