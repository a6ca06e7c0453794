// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.inventory.InventoryComponent): the inventory
// sections of a player, each an ECS component holding its live item container.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InventoryComponent {
    private final ItemContainer inventory;

    protected InventoryComponent(short capacity) {
        this.inventory = new SimpleItemContainer(capacity);
    }

    public ItemContainer getInventory() {
        return inventory;
    }

    public static class Armor extends InventoryComponent {
        private static final ComponentType<EntityStore, Armor> TYPE = new ComponentType<>(Armor.class);

        public Armor(short capacity) {
            super(capacity);
        }

        public static ComponentType<EntityStore, Armor> getComponentType() {
            return TYPE;
        }
    }

    public static class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE = new ComponentType<>(Backpack.class);

        public Backpack(short capacity) {
            super(capacity);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return TYPE;
        }
    }

    public static class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>(Hotbar.class);
        private volatile byte activeSlot;

        public Hotbar(short capacity) {
            super(capacity);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        // The selected slot (the item in hand).
        public byte getActiveSlot() {
            return activeSlot;
        }

        // Stand-in internal.
        public void setActiveSlot(byte activeSlot) {
            this.activeSlot = activeSlot;
        }
    }

    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE = new ComponentType<>(Storage.class);

        public Storage(short capacity) {
            super(capacity);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }

    public static class Utility extends InventoryComponent {
        private static final ComponentType<EntityStore, Utility> TYPE = new ComponentType<>(Utility.class);

        public Utility(short capacity) {
            super(capacity);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return TYPE;
        }
    }
}
