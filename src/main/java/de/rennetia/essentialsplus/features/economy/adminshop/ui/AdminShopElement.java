/*
 * Renders one admin shop item as an entry on a choice page. addButton appends the entry layout and
 * fills in the item icon, the translated item name and a buy/sell price summary. A side the item
 * does not offer shows a translated "not available" text instead of a price. The item is fixed in
 * the constructor and read again on each render.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.ui;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class AdminShopElement extends ChoiceElement {

    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_adminshopentry.ui";
    private final AdminShopItem shopItem;

    public AdminShopElement(@Nonnull AdminShopItem shopItem) {
        this.shopItem = shopItem;
    }

    @Override
    public void addButton(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                           String selector, PlayerRef playerRef) {
        // If any of these is null, nothing is appended. eventBuilder is not checked and not used,
        // so no events are bound here.
        if (commandBuilder == null || selector == null || playerRef == null) {
            return;
        }

        // The entry is appended before the set calls below write to the nodes under selector.
        commandBuilder.append("#AdminShopItemGroup", PAGE_LAYOUT);

        // Set item icon
        commandBuilder.set(selector + " #ItemIcon.ItemId", shopItem.getItemId());

        // Set item name (translated)
        commandBuilder.set(selector + " #ItemName.TextSpans",
                Message.translation(new ItemStack(shopItem.getItemId()).getItem().getTranslationKey()));

        // Build price summary
        String buyPrice = shopItem.isBuyable()
            ? EconomyProvider.formatCurrency(shopItem.getBuyPrice())
            : MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.not_available");

        // If the item can be neither bought nor sold, both placeholders get the same "not
        // available" text.
        String sellPrice = shopItem.isSellable()
            ? EconomyProvider.formatCurrency(shopItem.getSellPrice())
            : MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.not_available");

        // The keys include the braces, so the translated summary must contain the literal {buy}
        // and {sell} tokens to be filled.
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{buy}", buyPrice);
        placeholders.put("{sell}", sellPrice);

        commandBuilder.set(selector + " #PriceSummary.Text",
                MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.price_summary", placeholders));
    }

    /**
     * Returns the same item instance passed to the constructor.
     */
    public AdminShopItem getShopItem() {
        return shopItem;
    }
}
