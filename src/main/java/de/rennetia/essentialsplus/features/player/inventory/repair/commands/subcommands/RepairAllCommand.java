/*
 * Implements the self-service "repair all" command. It first checks that the caller's own entity
 * has a Player component. The repair then runs inside CommandInterceptionManager's wrapper and
 * resets every damaged item in five inventory sections to full durability. repairAllItems gathers
 * the sections and sums what repairContainer reports for each one, and that total picks the
 * message sent back to the player.
 */
package de.rennetia.essentialsplus.features.player.inventory.repair.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.inventory.repair.commands.subcommands.variants.RepairAllOtherCommand;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Subcommand to repair all items in the player's inventory.
 */
public class RepairAllCommand extends AbstractPlayerCommand {

    /**
     * Registers under the name "all" behind its own permission. Attaching RepairAllOtherCommand as
     * a usage variant lets the same subcommand also accept a target player, which that class
     * handles under a separate permission.
     */
    public RepairAllCommand() {
        super("all", "Repair all items in your inventory.");
        requirePermission("essentialsplus.repair.self.all");
        
        // Other player variant
        addUsageVariant(new RepairAllOtherCommand());
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The Player component must exist on the caller's entity; without it the command stops
        // with an error before any interception or inventory access.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // The repair and its reply happen only inside the interception callback, keyed as "repair
        // " plus this command's name, so if that callback is never run nothing is repaired or
        // reported.
        CommandInterceptionManager.executeWithInterception(context, "repair " + getName(), () -> {
            int repairedCount = repairAllItems(store, ref);

            // Zero means no slot held a damaged item, which includes an empty inventory; the
            // player gets a dedicated message instead of a count of 0.
            if (repairedCount > 0) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.repair.success.allitems", Map.of("{count}", String.valueOf(repairedCount)));
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.repair.error.no_items_need_repair");
            }
        });
    }

    /**
     * Sums repairs across armor, hotbar, storage, utility and backpack, and a section whose
     * component is absent on the entity is skipped and adds nothing. For example, 2 damaged armor
     * pieces and 1 damaged hotbar tool with no backpack component give 3.
     */
    private int repairAllItems(Store<EntityStore> store, Ref<EntityStore> ref) {
        int repairedCount = 0;
        
        InventoryComponent.Armor armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Utility utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());
        InventoryComponent.Backpack backpackComp = store.getComponent(ref, InventoryComponent.Backpack.getComponentType());

        if (armorComp != null) repairedCount += repairContainer(armorComp.getInventory());
        if (hotbarComp != null) repairedCount += repairContainer(hotbarComp.getInventory());
        if (storageComp != null) repairedCount += repairContainer(storageComp.getInventory());
        if (utilityComp != null) repairedCount += repairContainer(utilityComp.getInventory());
        if (backpackComp != null) repairedCount += repairContainer(backpackComp.getInventory());

        return repairedCount;
    }
    
    private int repairContainer(ItemContainer container) {
        int repairedCount = 0;
        // Walks slots 0 to capacity minus one; the counter is a short because getItemStack and
        // replaceItemStackInSlot take a short slot index.
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack itemStack = container.getItemStack(slot);
            if (itemStack != null && !ItemStack.isEmpty(itemStack)) {
                // Only stacks strictly below their maximum durability count, so an item already at
                // 100 of 100 is left untouched and not counted.
                if (itemStack.getDurability() < itemStack.getMaxDurability()) {
                    ItemStack newIs = itemStack.withDurability(itemStack.getMaxDurability());
                    // Writes a copy with durability raised to the maximum back into the same slot,
                    // passing the stack just read alongside it.
                    container.replaceItemStackInSlot(slot, itemStack, newIs);
                    repairedCount++;
                }
            }
        }
        return repairedCount;
    }
}
