// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.inventory.container.ItemContainer): slot-indexed
// item storage (slots 0..capacity-1; an empty slot holds null).
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

public abstract class ItemContainer {
    private final ItemStack[] slots;

    protected ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    // Called after every change of the contents.
    protected abstract void changed();

    public short getCapacity() {
        return (short) slots.length;
    }

    // The stack in that slot; null when the slot is empty or out of range.
    public synchronized ItemStack getItemStack(short slot) {
        return inRange(slot) ? slots[slot] : null;
    }

    // Puts the stack into an empty slot, or adds it to a stack of the same item as far as the max stack allows.
    public void addItemStackToSlot(short slot, ItemStack stack) {
        synchronized (this) {
            if (!inRange(slot) || ItemStack.isEmpty(stack)) {
                return;
            }
            ItemStack current = slots[slot];
            if (ItemStack.isEmpty(current)) {
                slots[slot] = stack;
            } else if (current.getItemId().equals(stack.getItemId())
                    && current.getQuantity() + stack.getQuantity() <= current.getItem().getMaxStack()) {
                slots[slot] = current.withQuantity(current.getQuantity() + stack.getQuantity());
            } else {
                return;
            }
        }
        changed();
    }

    // Adds each stack to stacks of the same item first, then to empty slots; what does not fit is dropped.
    public void addItemStacks(List<ItemStack> stacks) {
        synchronized (this) {
            for (ItemStack stack : stacks) {
                if (ItemStack.isEmpty(stack)) {
                    continue;
                }
                int left = stack.getQuantity();
                int max = Math.max(1, stack.getItem().getMaxStack());
                for (int i = 0; i < slots.length && left > 0; i++) {
                    ItemStack current = slots[i];
                    if (!ItemStack.isEmpty(current) && current.getItemId().equals(stack.getItemId()) && current.getQuantity() < max) {
                        int added = Math.min(left, max - current.getQuantity());
                        slots[i] = current.withQuantity(current.getQuantity() + added);
                        left -= added;
                    }
                }
                for (int i = 0; i < slots.length && left > 0; i++) {
                    if (ItemStack.isEmpty(slots[i])) {
                        int added = Math.min(left, max);
                        slots[i] = stack.withQuantity(added);
                        left -= added;
                    }
                }
            }
        }
        changed();
    }

    // Replaces the slot's stack when it still is the expected one (null expected = empty slot); null clears the slot.
    public void replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
        synchronized (this) {
            if (!inRange(slot)) {
                return;
            }
            ItemStack current = slots[slot];
            boolean matches = current == expected || (ItemStack.isEmpty(current) && ItemStack.isEmpty(expected));
            if (!matches) {
                return;
            }
            slots[slot] = ItemStack.isEmpty(replacement) ? null : replacement;
        }
        changed();
    }

    public void removeItemStackFromSlot(short slot) {
        synchronized (this) {
            if (!inRange(slot) || slots[slot] == null) {
                return;
            }
            slots[slot] = null;
        }
        changed();
    }

    public void clear() {
        synchronized (this) {
            java.util.Arrays.fill(slots, null);
        }
        changed();
    }

    private boolean inRange(short slot) {
        return slot >= 0 && slot < slots.length;
    }
}
