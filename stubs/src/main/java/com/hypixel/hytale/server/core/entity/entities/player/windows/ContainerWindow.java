// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow): a
// window showing an item container the player can put items into.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class ContainerWindow extends Window {
    private final ItemContainer itemContainer;

    public ContainerWindow(ItemContainer itemContainer) {
        this.itemContainer = itemContainer;
    }

    // Stand-in internal.
    public ItemContainer getItemContainer() {
        return itemContainer;
    }
}
