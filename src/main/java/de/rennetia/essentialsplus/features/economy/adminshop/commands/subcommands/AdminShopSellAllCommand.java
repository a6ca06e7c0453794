/*
 * Sells every sellable stack in a player's storage and hotbar to the admin shop in one command.
 * Both containers are scanned first without changing anything: quantities are summed per item id,
 * earnings are accumulated, and for each matching slot a removal closure and a matching restore
 * closure are queued. Only when at least one stack qualifies does the command run the removals
 * inside the interception wrapper and credit the summed earnings through the economy provider. A
 * failed credit replays the restore closures on the world thread, and the player then gets either
 * a success message with a per-item breakdown or an economy error.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class AdminShopSellAllCommand extends AbstractPlayerCommand {

    public AdminShopSellAllCommand() {
        super("sellall", "Sell all sellable items in inventory to admin shop");
        this.requirePermission("essentialsplus.adminshop.sellall");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());

        // Both the storage and the hotbar component are required; if either is missing the command
        // reports missing player data and sells nothing.
        if (storageComp == null || hotbarComp == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        ItemContainer storage = storageComp.getInventory();
        ItemContainer hotbar = hotbarComp.getInventory();

        // Maps each item id to its total quantity across both containers, e.g. 10 in storage plus
        // 6 in the hotbar of the same id gives 16; the map's size is the count of distinct types
        // shown to the player.
        Map<String, Integer> itemsToSell = new HashMap<>();
        // Removals and restores are built in parallel, one pair per qualifying slot, so nothing
        // leaves the inventory until the interception callback runs them.
        List<Runnable> removals = new ArrayList<>();
        List<Runnable> restores = new ArrayList<>();
        // Accumulated as sell price times quantity for each stack; at a price of 2.5, the 16 items
        // from the example add 40.0.
        double totalEarnings = 0.0;

        // Scan storage
        for (int i = 0; i < storage.getCapacity(); i++) {
            ItemStack itemStack = storage.getItemStack((short) i);
            if (itemStack == null || ItemStack.isEmpty(itemStack)) continue;

            String itemId = itemStack.getItem().getId();
            AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);

            if (shopItem != null && shopItem.isSellable()) {
                int count = itemStack.getQuantity();
                itemsToSell.put(itemId, itemsToSell.getOrDefault(itemId, 0) + count);
                totalEarnings += shopItem.getSellPrice() * count;

                // The loop index is not effectively final, so it is copied into a local that the
                // closures can capture as a fixed slot.
                short slot = (short) i;
                // Each closure passes the stack captured during the scan as the slot's current
                // content, clearing the slot on removal and putting that same stack back on
                // restore.
                removals.add(() -> storage.replaceItemStackInSlot(slot, itemStack, null));
                restores.add(() -> storage.replaceItemStackInSlot(slot, null, itemStack));
            }
        }

        // Scan hotbar
        for (int i = 0; i < hotbar.getCapacity(); i++) {
            // Same logic as the storage scan, with the closures bound to the hotbar container; an
            // id already seen in storage accumulates into the same map entry.
            ItemStack itemStack = hotbar.getItemStack((short) i);
            if (itemStack == null || ItemStack.isEmpty(itemStack)) continue;

            String itemId = itemStack.getItem().getId();
            AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);

            if (shopItem != null && shopItem.isSellable()) {
                int count = itemStack.getQuantity();
                itemsToSell.put(itemId, itemsToSell.getOrDefault(itemId, 0) + count);
                totalEarnings += shopItem.getSellPrice() * count;

                short slot = (short) i;
                removals.add(() -> hotbar.replaceItemStackInSlot(slot, itemStack, null));
                restores.add(() -> hotbar.replaceItemStackInSlot(slot, null, itemStack));
            }
        }

        // Returning here avoids an interception call and a zero-value balance change when no slot
        // qualified.
        if (itemsToSell.isEmpty()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.sellall.nothing_to_sell");
            return;
        }

        // Calculate totals for display
        int totalItemsSold = itemsToSell.values().stream().mapToInt(Integer::intValue).sum();
        int uniqueTypes = itemsToSell.size();

        // totalEarnings is reassigned inside the loops, so this effectively final copy is the one
        // the lambdas can capture.
        final double finalTotalEarnings = totalEarnings;

        // Execute with interception
        CommandInterceptionManager.executeWithInterception(
                context,
                "adminshop " + this.getName(),
                () -> {
                    // Items are removed before the balance is increased; if the credit fails, the
                    // restore step in whenComplete undoes these removals.
                    removals.forEach(Runnable::run);
                    EconomyProvider.increaseBalance(
                            playerRef.getUuid(),
                            finalTotalEarnings,
                            "AdminShop: Sold " + totalItemsSold + " items"
                    ).whenComplete((balance, error) -> {
                        // whenComplete passes the error on, so the following thenAccept is skipped
                        // and the exceptionally handler still reports the failure.
                        if (error != null) {
                            // The restores are scheduled on the world thread because the
                            // completion callback is not guaranteed to run there.
                            world.execute(() -> restores.forEach(Runnable::run));
                        }
                    }).thenAccept(newBalance -> {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.sellall.success",
                                Map.of(
                                        "{amount}", String.valueOf(totalItemsSold),
                                        "{types}", String.valueOf(uniqueTypes),
                                        "{earnings}", EconomyProvider.formatCurrency(finalTotalEarnings),
                                        "{balance}", EconomyProvider.formatCurrency(newBalance)
                                )
                        );

                        // Show breakdown
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.sellall.breakdown_header");
                        // Each breakdown line reprices its id through the shop manager, so the
                        // example's 16 items at 2.5 show 40.0.
                        for (Map.Entry<String, Integer> entry : itemsToSell.entrySet()) {
                            AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(entry.getKey());
                            double itemEarnings = shopItem.getSellPrice() * entry.getValue();
                            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.sellall.breakdown_line",
                                    Map.of(
                                            "{item}", entry.getKey(),
                                            "{amount}", String.valueOf(entry.getValue()),
                                            "{earnings}", EconomyProvider.formatCurrency(itemEarnings)
                                    )
                            );
                        }
                    }).exceptionally(ex -> {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.error.economy_error",
                                Map.of("{error}", ex.getCause().getMessage()));
                        // Returning null completes the chain normally once the error message has
                        // been sent.
                        return null;
                    });
                }
        );
    }
}
