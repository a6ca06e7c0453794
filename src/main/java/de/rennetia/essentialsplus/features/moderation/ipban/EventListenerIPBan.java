/*
 * Blocks connections from banned IP addresses while a player is being set up. The static handler
 * onPlayerConnect gets the shared IPBanManager from EssentialsPlus and resolves the connecting
 * address through getIPFromEvent. When that address is a key in the manager's ban map, it builds a
 * rejection text from the stored ban record and cancels the event. If there is no manager or no
 * address can be resolved, the player is let through and only warnings are logged. Any exception
 * is logged and also leaves the event uncancelled.
 */
package de.rennetia.essentialsplus.features.moderation.ipban;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.io.ChannelConnection;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.DebugLogger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class EventListenerIPBan {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Formats the ban's millisecond timestamp in the JVM's default time zone, e.g. 0 ms under UTC
     * reads 01.01.1970 00:00:00.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static void onPlayerConnect(@Nonnull PlayerSetupConnectEvent event) {
        // Declared before the try so it is in scope throughout; it keeps this value only if
        // getUsername throws.
        String username = "Unknown";

        try {
            username = event.getUsername();
            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerIPBan.onPlayerConnect] [" + username + "] EventListenerIPBan.onPlayerConnect START");

            IPBanManager ipBanManager = EssentialsPlus.getIPBanManager();
            // Without a manager nothing can be checked, so the connection is allowed rather than
            // refused.
            if (ipBanManager == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] IPBanManager is not initialized!");
                return;
            }

            // Get the IP address from the player
            String ip = getIPFromEvent(event);
            // A null address lets the player connect; only the two warnings record the unchecked
            // login.
            if (ip == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Could not determine IP address for connecting player: " + username);
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] If you believe this is an error, please report it to the developer of EssentialsPlus.");
            } else {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerIPBan.onPlayerConnect] [" + username + "] Checking IP ban status for: " + ip);

                // isBanned and getBan are two separate map lookups; if the entry is removed
                // between them, getBan returns null and the connection is allowed.
                if (ipBanManager.isBanned(ip)) {
                    IPBan ban = ipBanManager.getBan(ip);
                    if (ban != null) {
                        String bannedDate = DATE_FORMAT.format(new Date(ban.getBannedAt()));
                        String reason = ban.getReason();
                        String bannedBy = ban.getBannedByName();

                        // For example, reason "griefing" and banner "Console" give a header, a
                        // blank line, and then lines for the reason, date and banner.
                        String message = "Your IP address has been permanently banned from this server.\n\n" +
                                "Reason: " + reason + "\n" +
                                "Date: " + bannedDate + "\n" +
                                "Banned by: " + bannedBy;

                        // The reason is attached before the cancel so that the refused connection
                        // carries this text.
                        event.setReason(Message.raw(message));

                        // Cancel event to prevent connection
                        event.setCancelled(true);

                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Blocked connection from banned IP: " + ip + " (Player: " + username + ")");
                    }
                } else {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerIPBan.onPlayerConnect] [" + username + "] IP is not banned");
                }
            }

            LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [EventListenerIPBan.onPlayerConnect] [" + username + "] EventListenerIPBan.onPlayerConnect END");
        } catch (Exception ex) {
            // The exception is logged and swallowed, so the event stays uncancelled and the
            // connection goes ahead.
            LOGGER.at(Level.SEVERE)
                    .withCause(ex)
                    .log("[EssentialsPlus] [EventListenerIPBan.onPlayerConnect] EXCEPTION in EventListenerIPBan.onPlayerConnect: " + ex.getMessage());
        }
    }

    /**
     * Extracts the IP address from the PlayerSetupConnectEvent
     */
    private static String getIPFromEvent(@Nonnull PlayerSetupConnectEvent event) {
        try {
            // Try to get IP from PacketHandler -> Channel -> RemoteAddress
            PacketHandler packetHandler = event.getPacketHandler();
            // Each link of the handler, channel and remote address chain may be missing, and any
            // missing link yields null.
            if (packetHandler == null) return null;

            ChannelConnection channel = packetHandler.getChannel();
            if (channel == null) return null;

            // Get remote address from channel
            SocketAddress socketAddress = channel.remoteAddress();
            if (socketAddress instanceof InetSocketAddress inetSocketAddress) {
                return inetSocketAddress.getAddress().getHostAddress();
            }
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).withCause(e).log("Error getting IP from connection event");
        }

        return null;
    }
}
