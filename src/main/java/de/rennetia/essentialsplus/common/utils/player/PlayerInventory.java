package de.rennetia.essentialsplus.common.utils.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility-Klasse für Spieler-Inventar-Operationen.
 *
 * <p>Bietet statische Methoden zum Zählen, Hinzufügen und Entfernen
 * von Items aus dem Spieler-Inventar (Hotbar und Storage).</p>
 */
public final class PlayerInventory {

    private PlayerInventory() { throw new IllegalStateException("Utility class"); }

    /**
     * Zählt wie viele Items einer bestimmten ID im gesamten Inventar vorhanden sind.
     *
     * @param store Der Entity-Store
     * @param ref   Referenz zur Player-Entity
     * @param itemId Die Item-ID
     * @return Anzahl der Items im Inventar
     */
    public static int countItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId) {
        int count = 0;

        ItemContainer hotbar = getHotbarInventory(store, ref);
        ItemContainer storage = getStorageInventory(store, ref);

        if (hotbar == null || storage == null) {
            return 0;
        }

        for (int i = 0; i < hotbar.getCapacity(); i++) {
            ItemStack stack = hotbar.getItemStack((short) i);
            if (stack != null && isStackOfItem(stack, itemId)) {
                count += stack.getQuantity();
            }
        }

        for (int i = 0; i < storage.getCapacity(); i++) {
            ItemStack stack = storage.getItemStack((short) i);
            if (stack != null && isStackOfItem(stack, itemId)) {
                count += stack.getQuantity();
            }
        }

        return count;
    }

    /**
     * Berechnet wie viel Platz im Inventar für ein bestimmtes Item vorhanden ist.
     *
     * @param store        Der Entity-Store
     * @param ref          Referenz zur Player-Entity
     * @param itemId       Die Item-ID
     * @param maxStackSize Maximale Stack-Größe des Items
     * @return Anzahl der zusätzlichen Items, die ins Inventar passen
     */
    public static int getAvailableSpaceForItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                               @Nonnull String itemId, int maxStackSize) {
        int availableSpace = 0;

        ItemContainer hotbar = getHotbarInventory(store, ref);
        ItemContainer storage = getStorageInventory(store, ref);

        if (hotbar == null || storage == null) {
            return 0;
        }

        for (int i = 0; i < hotbar.getCapacity(); i++) {
            ItemStack stack = hotbar.getItemStack((short) i);
            if (isEmpty(stack)) {
                availableSpace += maxStackSize;
            } else if (stack != null && isStackOfItem(stack, itemId)) {
                availableSpace += Math.max(0, maxStackSize - stack.getQuantity());
            }
        }

        for (int i = 0; i < storage.getCapacity(); i++) {
            ItemStack stack = storage.getItemStack((short) i);
            if (isEmpty(stack)) {
                availableSpace += maxStackSize;
            } else if (stack != null && isStackOfItem(stack, itemId)) {
                availableSpace += Math.max(0, maxStackSize - stack.getQuantity());
            }
        }

        return availableSpace;
    }

    /**
     * Fügt ein Item zum Inventar des Spielers hinzu.
     * Füllt die Slots der Reihe nach (leere Slots und passende Stacks), erst Hotbar, dann Storage.
     *
     * @param store        Der Entity-Store
     * @param ref          Referenz zur Player-Entity
     * @param itemId       Die Item-ID
     * @param amount       Anzahl der hinzuzufügenden Items
     * @param maxStackSize Maximale Stack-Größe des Items
     * @return Anzahl der Items, die NICHT hinzugefügt werden konnten (kein Platz)
     */
    public static int addItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull String itemId, int amount, int maxStackSize) {
        if (amount <= 0) return 0;

        int remaining = amount;
        ItemContainer hotbar = getHotbarInventory(store, ref);
        ItemContainer storage = getStorageInventory(store, ref);

        if (hotbar == null || storage == null) {
            return amount;
        }

        ItemStack baseStack = new ItemStack(itemId);

        remaining = addToContainer(hotbar, itemId, remaining, maxStackSize, baseStack);
        remaining = addToContainer(storage, itemId, remaining, maxStackSize, baseStack);

        return remaining;
    }

    /**
     * Entfernt eine bestimmte Anzahl von Items aus dem Inventar.
     *
     * @param store  Der Entity-Store
     * @param ref    Referenz zur Player-Entity
     * @param itemId Die Item-ID
     * @param amount Anzahl der zu entfernenden Items
     * @return Anzahl der tatsächlich entfernten Items
     */
    public static int removeItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull String itemId, int amount) {
        if (amount <= 0) return 0;

        int remaining = amount;
        ItemContainer hotbar = getHotbarInventory(store, ref);
        ItemContainer storage = getStorageInventory(store, ref);

        if (hotbar == null || storage == null) {
            return 0;
        }

        remaining = removeFromContainer(hotbar, itemId, remaining);
        remaining = removeFromContainer(storage, itemId, remaining);

        return amount - remaining;
    }

    /**
     * Holt das Hotbar-Inventar des Spielers.
     */
    @Nullable
    private static ItemContainer getHotbarInventory(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        return hotbarComp != null ? hotbarComp.getInventory() : null;
    }

    /**
     * Holt das Storage-Inventar des Spielers.
     */
    @Nullable
    private static ItemContainer getStorageInventory(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storageComp != null ? storageComp.getInventory() : null;
    }

    /**
     * Fügt Items in einen bestimmten Container hinzu (Slots der Reihe nach: leere Slots und passende Stacks).
     */
    private static int addToContainer(@Nonnull ItemContainer container, @Nonnull String itemId,
                                      int remaining, int maxStackSize, @Nonnull ItemStack baseStack) {
        if (remaining <= 0) return 0;

        for (int i = 0; i < container.getCapacity() && remaining > 0; i++) {
            short slot = (short) i;
            ItemStack stack = container.getItemStack(slot);

            if (isEmpty(stack)) {
                int toAdd = Math.min(remaining, maxStackSize);
                container.replaceItemStackInSlot(slot, null, baseStack.withQuantity(toAdd));
                remaining -= toAdd;
            } else if (stack != null && isStackOfItem(stack, itemId) && stack.getQuantity() < maxStackSize) {
                int canAdd = maxStackSize - stack.getQuantity();
                int toAdd = Math.min(remaining, canAdd);
                container.replaceItemStackInSlot(slot, stack, stack.withQuantity(stack.getQuantity() + toAdd));
                remaining -= toAdd;
            }
        }

        return remaining;
    }

    /**
     * Entfernt Items aus einem bestimmten Container.
     */
    private static int removeFromContainer(@Nonnull ItemContainer container, @Nonnull String itemId, int remaining) {
        if (remaining <= 0) return 0;

        for (int i = 0; i < container.getCapacity() && remaining > 0; i++) {
            short slot = (short) i;
            ItemStack stack = container.getItemStack(slot);

            if (isStackOfItem(stack, itemId) && stack != null) {
                int removeAmount = Math.min(remaining, stack.getQuantity());
                int newQuantity = stack.getQuantity() - removeAmount;

                if (newQuantity <= 0) {
                    container.replaceItemStackInSlot(slot, stack, null);
                } else {
                    container.replaceItemStackInSlot(slot, stack, stack.withQuantity(newQuantity));
                }
                remaining -= removeAmount;
            }
        }

        return remaining;
    }

    /**
     * Prüft ob ein Stack nicht leer ist und die angegebene Item-ID hat.
     */
    private static boolean isStackOfItem(@Nullable ItemStack stack, @Nonnull String itemId) {
        return stack != null && !ItemStack.isEmpty(stack) && stack.getItem().getId().equals(itemId);
    }

    private static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || ItemStack.isEmpty(stack);
    }
}
