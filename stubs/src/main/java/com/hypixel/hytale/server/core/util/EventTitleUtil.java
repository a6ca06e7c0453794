// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.util.EventTitleUtil): big on-screen title, printed to the player here.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import standin.Output;

public final class EventTitleUtil {

    private EventTitleUtil() {
    }

    /**
     * The style, icon, duration, fadeIn and fadeOut arguments are ignored in this stub, unlike the
     * server, which sends them to the client with the title; only the plain text of the two
     * messages is printed.
     */
    public static void showEventTitleToPlayer(PlayerRef playerRef, Message primary, Message secondary, EventTitleStyle style,
                                              String icon, float duration, float fadeIn, float fadeOut) {
        String text = "title: " + (primary == null ? "" : primary.getPlainText());
        if (secondary != null && !secondary.getPlainText().isEmpty()) {
            text += " / " + secondary.getPlainText();
        }
        Output.print(playerRef.getUsername(), text);
    }
}
