// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.util.NotificationUtil): toast notification, printed to the player here.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

import standin.Output;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * The icon and style arguments are ignored in this stub, unlike the server, which sends them
     * to the client with the notification.
     */
    public static void sendNotification(PacketHandler handler, Message title, Message message, String icon, NotificationStyle style) {
        Output.print(handler.getUsername(), "notification: " + (title == null ? "" : title.getPlainText())
                + ": " + (message == null ? "" : message.getPlainText()));
    }
}
