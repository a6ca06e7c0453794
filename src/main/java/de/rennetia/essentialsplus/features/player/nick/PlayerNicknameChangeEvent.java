package de.rennetia.essentialsplus.features.player.nick;

import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event fired when a player's nickname changes (set or removed).
 */
public class PlayerNicknameChangeEvent implements IEvent<Void> {

    private final UUID playerUuid;
    private final String realName;
    private final String oldNickname;
    private final String newNickname;

    public PlayerNicknameChangeEvent(@Nonnull UUID playerUuid, @Nonnull String realName,
                                      @Nullable String oldNickname, @Nullable String newNickname) {
        this.playerUuid = playerUuid;
        this.realName = realName;
        this.oldNickname = oldNickname;
        this.newNickname = newNickname;
    }

    @Nonnull
    public UUID getPlayerUuid() {
        return playerUuid;
    }

    @Nonnull
    public String getRealName() {
        return realName;
    }

    @Nullable
    public String getOldNickname() {
        return oldNickname;
    }

    @Nullable
    public String getNewNickname() {
        return newNickname;
    }

    /**
     * @return true if this was a removal (newNickname is null)
     */
    public boolean isRemoval() {
        return newNickname == null;
    }

    /**
     * @return true if this was a new nickname (oldNickname was null)
     */
    public boolean isNew() {
        return oldNickname == null && newNickname != null;
    }

    /**
     * Dispatches this event to its listeners through the server's event bus.
     */
    public void fire() {
        final IEventDispatcher<PlayerNicknameChangeEvent, PlayerNicknameChangeEvent> dispatchFor = HytaleServer.get().getEventBus().dispatchFor(PlayerNicknameChangeEvent.class);
        if (dispatchFor.hasListener()) {
            dispatchFor.dispatch(this);
        }
    }
}
