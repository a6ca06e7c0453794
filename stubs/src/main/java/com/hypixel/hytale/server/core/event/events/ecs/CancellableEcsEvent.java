// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS event the handlers may cancel (the host then skips the action).
package com.hypixel.hytale.server.core.event.events.ecs;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
