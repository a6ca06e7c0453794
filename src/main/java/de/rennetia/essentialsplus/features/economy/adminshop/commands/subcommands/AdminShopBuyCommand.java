/*
 * Handles the buy subcommand: it looks up the named item asset in the admin shop, clamps the
 * requested amount to the free inventory space, and then, inside the interception wrapper, checks
 * the balance, withdraws the full cost, adds the items and refunds any units that could not be
 * placed. The economy calls return futures chained with thenAccept, so the inventory work runs in
 * the callback after the withdrawal completes. Failures in the balance stage and in the withdrawal
 * stage are reported by separate exceptionally handlers.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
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

public class AdminShopBuyCommand extends AbstractPlayerCommand {

    private final RequiredArg<Item> itemArg;
    private final OptionalArg<Integer> amountArg;

    public AdminShopBuyCommand() {
        super("buy", "Buy items from admin shop");

        this.itemArg = withRequiredArg("item", "Item to buy", ArgTypes.ITEM_ASSET);
        this.amountArg = withOptionalArg("amount", "Amount to buy", ArgTypes.INTEGER);

        requirePermission("essentialsplus.adminshop.buy");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());
        Item item = itemArg.get(context);
        Integer requestedAmount = this.amountArg.get(context);
        // If the amount argument is omitted, one item is bought.
        int amount = requestedAmount == null ? 1 : requestedAmount;

        // Zero and negative amounts are rejected before any lookup.
        if (amount < 1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_amount");
            return;
        }

        String itemId = item.getId();
        // The shop is keyed by the item asset's id; a null result means the item has no shop
        // entry.
        AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);

        if (shopItem == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_in_shop",
                Map.of("{item}", itemId));
            return;
        }

        if (!shopItem.isBuyable()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_buyable",
                Map.of("{item}", itemId));
            return;
        }

        int maxStackSize = item.getMaxStack();
        // Free space is computed using the item's max stack size, and the purchase is clamped to
        // it; for example, a request for 100 with room for 40 buys 40.
        int availableSpace = PlayerInventory.getAvailableSpaceForItem(store, ref, itemId, maxStackSize);
        int finalAmount = Math.min(amount, availableSpace);

        // Zero means there is no room at all, so nothing is charged.
        if (finalAmount == 0) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.inventory_full");
            return;
        }

        // The cost is based on the clamped amount, for example a buy price of 2.5 times 40 gives
        // 100.
        double totalCost = shopItem.getBuyPrice() * finalAmount;

        CommandInterceptionManager.executeWithInterception(context, "adminshop " + getName(), () ->
                EconomyProvider.hasBalance(playerRef.getUuid(), totalCost).thenAccept(hasEnough -> {
                    if (!hasEnough) {
                        // The current balance is fetched only to report how much is missing; for
                        // example, with a cost of 100 and a balance of 60, the message shows 40.
                        double balance = EconomyProvider.getBalance(playerRef.getUuid()).join();
                        double missing = totalCost - balance;
                        String missingAmount = EconomyProvider.formatCurrency(missing);

                        MessageUtils.sendTranslated(playerRef,
                                "essentialsplus.adminshop.error.insufficient_funds",
                                Map.of("{required}", missingAmount));
                        return;
                    }

                    // The full cost is withdrawn before any items are added, and the transaction
                    // reason records the amount and the item id.
                    EconomyProvider.decreaseBalance(playerRef.getUuid(), totalCost,
                            "AdminShop: Bought " + finalAmount + "x " + itemId)
                    .thenAccept(newBalance -> {
                        // The player component is fetched again after the withdrawal; if it is
                        // gone, the whole cost is refunded and nothing is added.
                        Player worldPlayer = store.getComponent(ref, Player.getComponentType());
                        if (worldPlayer == null) {
                            EconomyProvider.increaseBalance(playerRef.getUuid(), totalCost, "AdminShop: Refund " + finalAmount + "x " + itemId);
                            MessageUtils.sendTranslated(playerRef,
                                    "essentialsplus.error.player_data_not_found");
                            return;
                        }

                        // addItem returns the number of units it could not place, and only those
                        // are refunded at the unit price; for example, 40 bought with 5 left over
                        // refunds 5 × 2.5 = 12.5.
                        int remaining = PlayerInventory.addItem(store, ref, itemId, finalAmount, maxStackSize);
                        int boughtAmount = finalAmount - remaining;
                        if (remaining > 0) {
                            EconomyProvider.increaseBalance(playerRef.getUuid(), shopItem.getBuyPrice() * remaining, "AdminShop: Refund " + remaining + "x " + itemId);
                        }

                        // When nothing was placed, the refund above already returned the full
                        // cost, so only the inventory-full message remains.
                        if (boughtAmount <= 0) {
                            MessageUtils.sendTranslated(playerRef,
                                    "essentialsplus.adminshop.error.inventory_full");
                            return;
                        }

                        String formattedCost = EconomyProvider.formatCurrency(
                        shopItem.getBuyPrice() * boughtAmount);
                        // newBalance is the value produced by the withdrawal future, taken before
                        // any refund issued above.
                        String formattedBalance = EconomyProvider.formatCurrency(newBalance);

                        MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.buy.success",
                                Map.of("{amount}", String.valueOf(boughtAmount),
                                        "{item}", itemId,
                                        "{cost}", formattedCost,
                                        "{balance}", formattedBalance));

                        // The comparison uses the originally requested amount, so clamping to free
                        // space also triggers the partial-purchase notice.
                        if (boughtAmount < amount) {
                            MessageUtils.sendTranslated(playerRef,
                                    "essentialsplus.adminshop.buy.partial",
                                    Map.of("{requested}", String.valueOf(amount),
                                            "{bought}", String.valueOf(boughtAmount)));
                        }
                    }).exceptionally(ex -> {
                        // Reports failures of the withdrawal or of its callback, using the message
                        // of the wrapped cause.
                        MessageUtils.sendTranslated(playerRef,
                                "essentialsplus.error.economy_error",
                                Map.of("{error}", ex.getCause().getMessage()));
                        return null;
                    });
                }).exceptionally(ex -> {
                    // Reports failures from the balance-check stage, again using the message of
                    // the wrapped cause.
                    MessageUtils.sendTranslated(playerRef,
                            "essentialsplus.error.economy_error",
                            Map.of("{error}", ex.getCause().getMessage()));
                    return null;
                })
        );
    }
}
