// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage):
// a custom page whose UI events come back as data decoded by the page's codec.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventDataCodec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    // Pushes an incremental update of the open page.
    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        PageManager manager = pageManager;
        if (manager != null) {
            manager.update(this, commandBuilder, eventBuilder);
        }
    }

    // Decodes the event data now (throws on a bad value); the task hands it to handleDataEvent.
    Runnable prepareEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        T decoded = eventDataCodec.decode(data);
        return () -> handleDataEvent(ref, store, decoded);
    }
}
