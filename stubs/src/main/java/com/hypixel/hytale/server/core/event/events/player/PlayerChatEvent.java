// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent): raised before a chat line is broadcast; cancelling suppresses it.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

public class PlayerChatEvent implements IEvent<Void> {

    private final PlayerRef sender;
    private final List<PlayerRef> targets;
    private final String content;
    private boolean cancelled;

    public PlayerChatEvent(PlayerRef sender, List<PlayerRef> targets, String content) {
        this.sender = sender;
        this.targets = targets;
        this.content = content;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public List<PlayerRef> getTargets() {
        return targets;
    }

    public String getContent() {
        return content;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
