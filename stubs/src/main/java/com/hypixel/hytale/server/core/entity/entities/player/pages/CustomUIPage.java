// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage): a page
// the server builds from UI documents and shows to one player.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class CustomUIPage {
    protected final PlayerRef playerRef;
    // Set by the PageManager that shows the page.
    volatile PageManager pageManager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store);

    public void close() {
        PageManager manager = pageManager;
        if (manager != null) {
            manager.close(this);
        }
    }
}
