/*
 * Captures an item container as a slot-to-stack map plus its capacity, and later places those
 * stacks back into another container of at least that size.
 */
package de.rennetia.essentialsplus.features.server.kits.kit;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import java.util.HashMap;
import java.util.Map;

public class SerializableItemContainer {
    private short capacity;
    /**
     * Keys are slot indexes from 0 up to capacity minus one, and empty slots have no entry.
     */
    private Map<Short, ItemStack> items;  // Serializierte Slot-Items

    public SerializableItemContainer() {
        this.items = new HashMap<>();
    }

    public SerializableItemContainer(ItemContainer container) {
        this.capacity = container.getCapacity();
        this.items = new HashMap<>();

        // Speichere nur nicht-leere Slots
        for (short i = 0; i < capacity; i++) {
            ItemStack itemStack = container.getItemStack(i);
            if (itemStack != null && !ItemStack.isEmpty(itemStack)) {
                items.put(i, itemStack);
            }
        }
    }

    /**
     * Wendet die gespeicherten Items auf einen ItemContainer an
     * ItemStack selbst kümmert sich um die Serialisierung via ItemStackTypeAdapter
     */
    public void applyToContainer(ItemContainer container) {
        // A target smaller than the captured size is left untouched, so a 36-slot snapshot is not
        // applied to a 27-slot container.
        if (container.getCapacity() < capacity) {
            return;
        }

        for (Map.Entry<Short, ItemStack> entry : items.entrySet()) {
            short slot = entry.getKey();
            ItemStack itemStack = entry.getValue();

            // Guards against keys set through setItems that lie beyond the target's capacity.
            if (slot < container.getCapacity()) {
                container.addItemStackToSlot(slot, itemStack);
            }
        }
    }

    public short getCapacity() {
        return capacity;
    }

    public void setCapacity(short capacity) {
        this.capacity = capacity;
    }

    public Map<Short, ItemStack> getItems() {
        return items;
    }

    public void setItems(Map<Short, ItemStack> items) {
        this.items = items;
    }
}
