/*
 * Handles the /more command, which fills the stack in the caller's active hotbar slot up to the
 * item's maximum stack size. The framework calls execute with the caller's store and entity
 * reference. execute checks that a Player component exists, then hands the work to
 * CommandInterceptionManager under the command's name. maxStackItemInHand then reads and replaces
 * the slot. Targeting another player is left to the MoreOtherCommand usage variant registered in
 * the constructor.
 */
package de.rennetia.essentialsplus.features.player.inventory.more.commands;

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
import de.rennetia.essentialsplus.features.player.inventory.more.commands.variants.MoreOtherCommand;

import javax.annotation.Nonnull;

/**
 * Command /more
 * - If the item in the player's hotbar is stackable, set the stack size to its max.
 * - For non-stackable items, this command has no effect.
 */
public class CommandMore extends AbstractPlayerCommand {

    public CommandMore() {
        super(
                "more",
                "Set the item in hand to maximum stack size."
        );
        addAliases("emore");
        requirePermission("essentialsplus.more");
        // Registers MoreOtherCommand as an alternative argument form of this command; that class
        // asks for its own permission, essentialsplus.more.other.
        addUsageVariant(new MoreOtherCommand());
    }

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // The Player component is only checked for presence here and is not used afterwards.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // The lambda both edits the slot and picks the message; whether and how it runs is decided
        // by executeWithInterception.
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            boolean success = maxStackItemInHand(store, ref);
            if(success)
                MessageUtils.sendTranslated(playerRef, "essentialsplus.more.success");
            else
                MessageUtils.sendTranslated(playerRef, "essentialsplus.more.error.no_item_in_hand");
        });
    }

    private boolean maxStackItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        var hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbarComp == null) {
            return false;
        }

        ItemContainer hotbar = hotbarComp.getInventory();
        byte selectedSlot = hotbarComp.getActiveSlot();
        // The active slot is a byte, so a negative value or one at or past the container capacity
        // means there is no usable slot, and the method reports false instead of reading out of
        // range.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            return false;
        }

        ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            return false;
        }

        int maxStackSize = itemStack.getItem().getMaxStack();
        int currentStackSize = itemStack.getQuantity();
        // A full stack counts as success without any write, so a quantity of 64 with a maximum of
        // 64 still yields the success message.
        if(currentStackSize >= maxStackSize) {
            // Item is already at max stack size
            return true;
        }

        // Example: with a maximum of 64 and a quantity of 10, the new stack holds 64. The slot is
        // then replaced by passing the stack read above together with the new one.
        ItemStack newStack = itemStack.withQuantity(maxStackSize);
        hotbar.replaceItemStackInSlot((short)selectedSlot, itemStack, newStack);

        return true;
    }
}
