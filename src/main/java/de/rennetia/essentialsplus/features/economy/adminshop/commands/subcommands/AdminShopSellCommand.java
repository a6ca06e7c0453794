/*
 * Sells some or all of the stack in the player's active hotbar slot to the admin shop. Validation
 * runs in a fixed order before anything changes: hotbar presence, a valid active slot holding a
 * non-empty stack, an amount between 1 and the stack size, then a shop entry that is sellable. The
 * interception callback then shrinks or clears the slot and credits the earnings through the
 * economy provider. If the credit fails, the sold quantity is added back to the inventory by item
 * id on the world thread and an economy error is shown.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.player.PlayerInventory;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class AdminShopSellCommand extends AbstractPlayerCommand {

    /**
     * Optional quantity; when it is omitted, the whole stack in hand is sold.
     */
    private final OptionalArg<Integer> amountArg = withOptionalArg(
            "amount",
            "Amount to sell (default: entire stack)",
            ArgTypes.INTEGER
    );

    public AdminShopSellCommand() {
        super("sell", "Sell item in hand to admin shop");
        this.requirePermission("essentialsplus.adminshop.sell");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());

        if (hotbarComp == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        ItemContainer hotbar = hotbarComp.getInventory();

        // Get active slot directly
        byte selectedSlot = hotbarComp.getActiveSlot();

        // An active slot that is negative or not below the hotbar capacity is reported the same
        // way as an empty hand.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        ItemStack itemStack = hotbar.getItemStack(selectedSlot);

        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        String itemId = itemStack.getItem().getId();
        int stackSize = itemStack.getQuantity();

        // Get amount argument
        Integer amount = amountArg.get(context);
        if (amount == null) {
            amount = stackSize; // Default: sell entire stack
        }

        // Rejects zero and negative amounts.
        if (amount < 1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_amount");
            return;
        }

        // Only the selected stack counts, so stacks of the same item elsewhere do not allow a
        // larger sale; with 64 in hand, requesting 100 reports has 64 and requested 100.
        if (amount > stackSize) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.not_enough_items",
                    Map.of(
                            "{has}", String.valueOf(stackSize),
                            "{requested}", String.valueOf(amount)
                    )
            );
            return;
        }

        // Check if item is in shop
        AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);
        // The amount is validated before the shop lookup, so an invalid amount is reported even
        // for items the shop does not list.
        if (shopItem == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_in_shop",
                    Map.of("{item}", itemId));
            return;
        }

        // Check if item is sellable
        if (!shopItem.isSellable()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_sellable",
                    Map.of("{item}", itemId));
            return;
        }

        // Calculate price
        int finalAmount = amount; // For lambda
        // For example, a sell price of 1.5 and an amount of 10 gives 15.0.
        double totalEarnings = shopItem.getSellPrice() * finalAmount;

        // Execute with interception
        CommandInterceptionManager.executeWithInterception(
                context,
                "adminshop " + this.getName(),
                () -> {
                    // Remove items from hotbar
                    int newStackSize = stackSize - finalAmount;
                    // Continuing the example with a stack of 64, 54 remain and the slot gets a
                    // copy of the stack with that quantity; selling the whole stack empties the
                    // slot instead.
                    if (newStackSize == 0) {
                        hotbar.replaceItemStackInSlot(selectedSlot, itemStack, null);
                    } else {
                        ItemStack newStack = itemStack.withQuantity(newStackSize);
                        // The stack captured before validation is passed as the slot's current
                        // content.
                        hotbar.replaceItemStackInSlot(selectedSlot, itemStack, newStack);
                    }
                    // The items are taken before the credit, so a failed credit depends on the
                    // compensation in exceptionally.
                    EconomyProvider.increaseBalance(
                            playerRef.getUuid(),
                            totalEarnings,
                            "AdminShop: Sold " + finalAmount + "x " + itemId
                    ).thenAccept(newBalance -> {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.sell.success",
                                Map.of(
                                        "{amount}", String.valueOf(finalAmount),
                                        "{item}", itemId,
                                        "{earnings}", EconomyProvider.formatCurrency(totalEarnings),
                                        "{balance}", EconomyProvider.formatCurrency(newBalance)
                                )
                        );
                    }).exceptionally(ex -> {
                        // Compensation re-adds the sold quantity by item id on the world thread,
                        // passing the item's max stack size, rather than writing the original
                        // stack back into the selected slot.
                        world.execute(() -> PlayerInventory.addItem(store, ref, itemId, finalAmount, itemStack.getItem().getMaxStack()));
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.error.economy_error",
                                Map.of("{error}", ex.getCause().getMessage()));
                        return null;
                    });
                }
        );
    }
}
