/*
 * Registers the admin shop's add subcommand, which takes the item in the executing player's active
 * hotbar slot, works out a buy and a sell price from three optional double arguments, checks them,
 * and hands a new AdminShopItem to the admin shop manager. All reading and validation happens up
 * front, and each rejection sends a translated error to the player and returns before anything is
 * stored. Only the manager call and the result message run inside
 * CommandInterceptionManager.executeWithInterception, keyed as "adminshop " plus the command name.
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
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class AdminShopAddCommand extends AbstractPlayerCommand {

    private final OptionalArg<Double> buyPriceArg;
    private final OptionalArg<Double> sellPriceArg;
    /**
     * When given, this argument takes precedence over buyprice and sellprice, which are then
     * ignored entirely.
     */
    private final OptionalArg<Double> buyAndSellPriceArg;

    public AdminShopAddCommand() {
        super("add", "Add item in hand to admin shop");

        this.buyPriceArg = withOptionalArg("buyprice",
            "Price for players to buy one item", ArgTypes.DOUBLE);
        this.sellPriceArg = withOptionalArg("sellprice",
            "Price players receive when selling one item", ArgTypes.DOUBLE);
        this.buyAndSellPriceArg = withOptionalArg("buyAndSellPrice",
            "Set both buy and sell price to the same value", ArgTypes.DOUBLE);

        requirePermission("essentialsplus.adminshop.admin.add");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The hotbar component is read from the entity store; without it there is no inventory
        // data to take the held item from.
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref,
            InventoryComponent.Hotbar.getComponentType());

        if (hotbarComp == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        ItemContainer hotbar = hotbarComp.getInventory();
        byte selectedSlot = hotbarComp.getActiveSlot();

        // The active slot is a byte and is checked against the container capacity before indexing,
        // so a negative or too-large slot is treated the same as an empty hand.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
        // Both a null stack and one that ItemStack.isEmpty reports as empty count as having
        // nothing in hand.
        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        // The item id is the key of the new shop entry and the value shown in the success message.
        String itemId = itemStack.getItem().getId();
        Double buyAndSellPrice = buyAndSellPriceArg.get(context);
        Double buyPrice = buyPriceArg.get(context);
        Double sellPrice = sellPriceArg.get(context);

        double finalBuyPrice;
        double finalSellPrice;

        // The combined price must be strictly positive, unlike the separate arguments below, which
        // accept zero.
        if (buyAndSellPrice != null) {
            if (buyAndSellPrice <= 0) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_price");
                return;
            }
            finalBuyPrice = buyAndSellPrice;
            finalSellPrice = buyAndSellPrice;
        } else {
            // With no combined price, at least one separate price must be given; a missing side
            // then defaults to 0.0.
            if (buyPrice == null && sellPrice == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_price_specified");
                return;
            }

            if (buyPrice != null) {
                // A separate price of zero is accepted here, so a single side can be set to 0
                // while the other carries the price.
                if (buyPrice < 0) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_price");
                    return;
                }
                finalBuyPrice = buyPrice;
            } else {
                finalBuyPrice = 0.0;
            }

            if (sellPrice != null) {
                if (sellPrice < 0) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_price");
                    return;
                }
                finalSellPrice = sellPrice;
            } else {
                finalSellPrice = 0.0;
            }
        }

        // The sell price may only exceed the buy price when one side is zero; for example, buy 10
        // and sell 12 is rejected, while buy 0 and sell 12 passes.
        if (finalBuyPrice > 0 && finalSellPrice > 0 && finalSellPrice > finalBuyPrice) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.sell_higher_than_buy");
            return;
        }

        // Reached when every given separate price is zero, for example buyprice 0 with no
        // sellprice, which would otherwise create an entry with no positive price.
        if (finalBuyPrice == 0 && finalSellPrice == 0) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_price_specified");
            return;
        }

        AdminShopItem shopItem = new AdminShopItem(itemId, finalBuyPrice, finalSellPrice);

        // Validation already ran outside the interception wrapper, so only storing the entry and
        // reporting the outcome are subject to it.
        CommandInterceptionManager.executeWithInterception(context, "adminshop " + getName(), () -> {
            boolean added = EssentialsPlus.getAdminShopManager().addItem(shopItem);

            // A false result from addItem is reported as add_failed; on success, both prices are
            // shown with two decimal places, for example 5 becomes "5.00".
            if (added) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.add.success",
                    Map.of(
                        "{item}", itemId,
                        "{buyPrice}", String.format("%.2f", finalBuyPrice),
                        "{sellPrice}", String.format("%.2f", finalSellPrice)
                    ));
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.add_failed");
            }
        });
    }
}
