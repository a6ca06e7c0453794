/*
 * Handles /repair for the caller's own held item, restoring its durability to the maximum. execute
 * checks for a Player component and then runs repairItemInHand through CommandInterceptionManager.
 * It chooses the success or no-item message from the boolean result. Repairing another player's
 * item and repairing the whole inventory are left to the RepairOtherCommand variant and the
 * RepairAllCommand subcommand that the constructor attaches.
 */
package de.rennetia.essentialsplus.features.player.inventory.repair.commands;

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
import de.rennetia.essentialsplus.features.player.inventory.repair.commands.subcommands.RepairAllCommand;
import de.rennetia.essentialsplus.features.player.inventory.repair.commands.variants.RepairOtherCommand;

import javax.annotation.Nonnull;

/**
 * Command /repair
 * - By default, repairs the item currently in hand.
 * - Variants:
 *   - everything: /repair all                → repairs all items in inventory
 *   - other:      /repair <player>          → repair another player's item in hand
 */
public class CommandRepair extends AbstractPlayerCommand {

    public CommandRepair() {
        super(
                "repair",
                "Repair the item in your hand."
        );
        addAliases("fix", "erepair", "efix");
        requirePermission("essentialsplus.repair.self");

        // Attaches a usage variant, an alternative argument form of /repair, and below it a
        // subcommand; each is a separate command object.
        addUsageVariant(new RepairOtherCommand());

        addSubCommand(new RepairAllCommand());
    }

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // The repair and the choice of message run together in the lambda passed to
        // executeWithInterception under this command's name.
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            boolean repaired = repairItemInHand(store, ref);
            if(repaired)
                MessageUtils.sendTranslated(playerRef, "essentialsplus.repair.success");
            else
                MessageUtils.sendTranslated(playerRef, "essentialsplus.repair.error.no_item_in_hand");
        });
    }

    private boolean repairItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbarComp == null) {
            return false;
        }

        ItemContainer hotbar = hotbarComp.getInventory();
        byte selectedSlot = hotbarComp.getActiveSlot();
        // The byte slot index is range-checked against the hotbar capacity before it is cast to
        // short for the lookup; a negative or too large index returns false.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            return false;
        }

        ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            return false;
        }

        // Only durability below the maximum is written back. A stack at 40 of 100 gets a copy at
        // 100 placed in the slot, while a stack at 100 of 100 falls through to false and execute
        // sends the no_item_in_hand message.
        if(itemStack.getDurability() < itemStack.getMaxDurability()) {
            ItemStack newIs = itemStack.withDurability(itemStack.getMaxDurability());
            hotbar.replaceItemStackInSlot((short)selectedSlot, itemStack, newIs);
            return true;
        }

        return false;
    }
}
