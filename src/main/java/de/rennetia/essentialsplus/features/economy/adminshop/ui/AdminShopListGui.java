package de.rennetia.essentialsplus.features.economy.adminshop.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.player.PlayerInventory;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Handlers never edit UI elements directly; they change the state fields and then re-render
 * everything from them, so every update also rebinds all events.
 */
public class AdminShopListGui extends InteractiveCustomUIPage<AdminShopListGui.AdminShopPageData> {
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_adminshop.ui";

    /**
     * Payload keys for button actions; the codec in AdminShopPageData reads the same constants, so
     * renaming one here renames it on both sides.
     */
    private static final String ACTION_KEY = "Action";
    private static final String ITEM_ID_KEY = "ItemId";
    private static final String AMOUNT_KEY = "Amount";

    /**
     * Values sent under ACTION_KEY by the bound buttons and matched by string equality in
     * handleDataEvent.
     */
    private static final String ACTION_SELECT = "select";
    private static final String ACTION_SET_AMOUNT = "set_amount";
    private static final String ACTION_BUY = "buy";
    private static final String ACTION_SELL = "sell";

    private static final String SEARCH_INPUT_SELECTOR = "#SearchInput";
    /**
     * Used both to write the current query into the input and as the source of the value the
     * change event sends back.
     */
    private static final String SEARCH_INPUT_VALUE_SELECTOR = SEARCH_INPUT_SELECTOR + ".Value";
    private static final String TITLE_SELECTOR = "#AdminShopTitle.Text";
    private static final String AMOUNT_SLIDER_SELECTOR = "#AmountSlider";
    private static final String BUY_ACTION_BUTTON_SELECTOR = "#BuyActionButton";
    private static final String SELL_ACTION_BUTTON_SELECTOR = "#SellActionButton";
    /**
     * Selector for the checkbox nested inside the inventory-only toggle; its Value is both written
     * on render and sent back on change.
     */
    private static final String INVENTORY_ONLY_CHECKBOX_SELECTOR = "#InventoryOnlyToggle #CheckBox";
    private static final String PLAYER_BALANCE_TEXT_SELECTOR = "#PlayerBalanceText.Text";

    /**
     * Each amount maps to a button named "#Amount<n>Button". For example, an item with a max stack
     * of 64 shows 1, 25 and 50, while the 100 button is hidden and disabled.
     */
    private static final int[] QUICK_AMOUNTS = {1, 25, 50, 100};
    /**
     * Max stack used when nothing is selected, when the item cannot be resolved, when its max
     * stack is zero or negative, or when the lookup throws.
     */
    private static final int FALLBACK_MAX_STACK = 100;

    /**
     * Cache of list entries that only build and refreshPage rebuild; search, filter and selection
     * events reuse it, so shop changes made elsewhere appear only after a trade or reopening the
     * page.
     */
    private final List<AdminShopElement> shopElements = new ArrayList<>();

    /**
     * Always stored trimmed and lower-cased by normalizeSearchQuery; a blank value means no text
     * filter.
     */
    private String searchQuery = "";
    /**
     * Null means no selection; on every render syncSelectedItem replaces it with the first
     * displayed entry if it is null or filtered out.
     */
    private String selectedItemId = null;
    /**
     * Kept between 1 and the selected item's max stack; it is re-clamped on select, in
     * syncSelectedItem and in updateDetailPanel.
     */
    private int selectedAmount = 1;
    private boolean inventoryOnlyFilter = false;

    /**
     * The page can be dismissed by the player, and the codec turns each UI event payload into an
     * AdminShopPageData.
     */
    public AdminShopListGui(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AdminShopPageData.CODEC);
    }

    /**
     * The layout must be appended before updateShopList sets its selectors, and the elements must
     * be loaded first or the list would render empty.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        commandBuilder.append(PAGE_LAYOUT);
        reloadShopElements();
        updateShopList(ref, commandBuilder, eventBuilder, store);
    }

    /**
     * Only one kind of input is handled per event, taken from the first non-null field in this
     * order: search text, slider value, checkbox, then action. Values equal to the current state
     * return without sending any update.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull AdminShopPageData data) {
        if (data.searchQuery != null) {
            // Normalising before comparing means that typing only extra spaces or changing letter
            // case produces no re-render.
            String normalized = normalizeSearchQuery(data.searchQuery);
            if (Objects.equals(searchQuery, normalized)) {
                return;
            }

            searchQuery = normalized;
            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            updateShopList(ref, commandBuilder, eventBuilder, store);
            sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }

        if (data.selectedAmount != null) {
            // The slider sends a float, which is rounded before clamping. For example, 0.4 rounds
            // to 0 and clamps to 1, and 30.6 rounds to 31, which clamps to 25 when the item's max
            // stack is 25.
            int parsedAmount = Math.round(data.selectedAmount);
            int maxAmount = resolveCurrentMaxStack();
            int clampedAmount = Math.max(1, Math.min(parsedAmount, maxAmount));

            // Out-of-range slider values always trigger a refresh so the slider snaps back into range.
            if (parsedAmount != clampedAmount) {
                if (selectedAmount != clampedAmount) {
                    selectedAmount = clampedAmount;
                }
                refreshInteractiveState(ref, store);
                return;
            }

            // An in-range value that already matches needs no re-render, so the slider's own
            // change does not echo back.
            if (selectedAmount == clampedAmount) {
                return;
            }

            selectedAmount = clampedAmount;
            refreshInteractiveState(ref, store);
            return;
        }

        if (data.inventoryOnlyFilter != null) {
            // Unboxing is safe here because the null case was excluded above.
            boolean newValue = data.inventoryOnlyFilter;
            if (inventoryOnlyFilter == newValue) {
                return;
            }

            inventoryOnlyFilter = newValue;
            refreshInteractiveState(ref, store);
            return;
        }

        if (data.action == null) {
            return;
        }

        if (ACTION_SELECT.equals(data.action)) {
            // A missing id or the already-selected id is ignored; the selected entry also has no
            // click binding, so this mostly guards repeated events.
            if (data.itemId == null || Objects.equals(selectedItemId, data.itemId)) {
                return;
            }

            selectedItemId = data.itemId;
            // The id must be assigned before clamping, because resolveCurrentMaxStack reads
            // selectedItemId. For example, an amount of 100 carried over to an item with a max
            // stack of 64 becomes 64.
            selectedAmount = Math.max(1, Math.min(selectedAmount, resolveCurrentMaxStack()));
            refreshInteractiveState(ref, store);
            return;
        }

        if (ACTION_SET_AMOUNT.equals(data.action)) {
            // The amount arrives as text from the quick-amount buttons; a missing or non-numeric
            // value reports an invalid amount and leaves the state unchanged.
            Integer parsedAmount = parseAmount(data.amount);
            if (parsedAmount == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_amount");
                return;
            }

            int clampedAmount = Math.max(1, Math.min(parsedAmount, resolveCurrentMaxStack()));
            if (selectedAmount == clampedAmount) {
                return;
            }

            selectedAmount = clampedAmount;
            refreshInteractiveState(ref, store);
            return;
        }

        // Buy and sell use the page's stored selection and amount, not values from the payload,
        // and do nothing while no item is selected.
        if (ACTION_BUY.equals(data.action)) {
            if (selectedItemId == null) {
                return;
            }

            handleBuyAction(ref, store, selectedItemId, selectedAmount);
            return;
        }

        if (ACTION_SELL.equals(data.action)) {
            if (selectedItemId == null) {
                return;
            }

            handleSellAction(ref, store, selectedItemId, selectedAmount);
        }
    }

    /**
     * Re-renders from the current state without reloading shop items, unlike refreshPage.
     */
    private void refreshInteractiveState(@Nonnull Ref<EntityStore> ref,
                                         @Nonnull Store<EntityStore> store) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        updateShopList(ref, commandBuilder, eventBuilder, store);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Sends nothing if the entity has no Player component. Otherwise it writes the labels and the
     * balance, rebinds the input events, rebuilds the item list and finally fills the detail pane.
     */
    private void updateShopList(@Nonnull Ref<EntityStore> ref,
                                @Nonnull UICommandBuilder commandBuilder,
                                @Nonnull UIEventBuilder eventBuilder,
                                @Nonnull Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        commandBuilder.set(TITLE_SELECTOR, MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.title"));
        commandBuilder.set("#BuyActionLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.buy"));
        commandBuilder.set("#SellActionLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.sell"));
        // The balance is read by blocking on the economy future inside getBalanceSafe and shows as
        // zero if that fails.
        commandBuilder.set(PLAYER_BALANCE_TEXT_SELECTOR, MessageUtils.getTranslated(
                playerRef,
                "essentialsplus.money.balance.self",
                Map.of("{balance}", EconomyProvider.formatCurrency(getBalanceSafe()))
        ));

        // Writes the normalised query back, so after any update the input shows the trimmed,
        // lower-cased text.
        commandBuilder.set(SEARCH_INPUT_VALUE_SELECTOR, searchQuery);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                SEARCH_INPUT_SELECTOR,
                EventData.of(AdminShopPageData.SEARCH_QUERY, SEARCH_INPUT_VALUE_SELECTOR),
                false
        );
        // The slider's current value is sent under the @SelectedAmount key and decoded as a float.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                AMOUNT_SLIDER_SELECTOR,
                EventData.of(AdminShopPageData.SELECTED_AMOUNT, AMOUNT_SLIDER_SELECTOR + ".Value"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                INVENTORY_ONLY_CHECKBOX_SELECTOR,
                EventData.of(AdminShopPageData.INVENTORY_ONLY_FILTER, INVENTORY_ONLY_CHECKBOX_SELECTOR + ".Value"),
                false
        );
        commandBuilder.set(INVENTORY_ONLY_CHECKBOX_SELECTOR + ".Value", inventoryOnlyFilter);

        // The group is cleared and refilled on every render, and each entry is addressed by its
        // position in displayedElements, starting at 0.
        commandBuilder.clear("#AdminShopItemGroup");
        List<AdminShopElement> displayedElements = getDisplayedElements(store, ref);
        // Must run before the loop and before updateDetailPanel, so the highlight and the detail
        // pane use the same, possibly newly chosen, selection.
        syncSelectedItem(displayedElements);

        int index = 0;
        for (AdminShopElement element : displayedElements) {
            String selector = "#AdminShopItemGroup[" + index + "]";
            de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem item = element.getShopItem();
            // The selected entry gets a highlight and a disabled click button with no binding, so
            // only the other entries can send a select action.
            boolean selected = Objects.equals(item.getItemId(), selectedItemId);

            element.addButton(commandBuilder, eventBuilder, selector, playerRef);
            commandBuilder.set(selector + " #SelectedHighlight.Visible", selected);
            commandBuilder.set(selector + " #EntryClickButton.Disabled", selected);

            if (!selected) {
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector + " #EntryClickButton",
                        new EventData()
                                .append(ACTION_KEY, ACTION_SELECT)
                                .append(ITEM_ID_KEY, item.getItemId()),
                        false
                );
            }

            index++;
        }

        commandBuilder.set("#EmptyState.Visible", displayedElements.isEmpty());
        if (displayedElements.isEmpty()) {
            // The message depends on whether the shop itself is empty or only the filters hide
            // everything.
            commandBuilder.set("#EmptyStateText.Text", resolveEmptyStateMessage());
        }

        updateDetailPanel(store, ref, commandBuilder, eventBuilder);
    }

    /**
     * Reads the selected item fresh from the shop manager, so an id whose item was removed from
     * the shop renders the same as having no selection.
     */
    private void updateDetailPanel(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull UICommandBuilder commandBuilder,
                                   @Nonnull UIEventBuilder eventBuilder) {
        de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem selectedItem =
                selectedItemId == null ? null : EssentialsPlus.getAdminShopManager().getItem(selectedItemId);

        // Placeholder state: the pane is hidden, prices show "-", the slider uses the fallback
        // range, and both trade buttons are disabled with a "select an item first" tooltip. No
        // action bindings are added in this branch.
        if (selectedItem == null) {
            commandBuilder.set("#DetailPane.Visible", false);
            commandBuilder.set("#DetailItemIcon.ItemId", "");
            commandBuilder.set("#DetailItemName.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.select_item"));
            commandBuilder.set("#DetailBuyPriceValue.Text", "-");
            commandBuilder.set("#DetailSellPriceValue.Text", "-");
            commandBuilder.set("#AmountValue.Text", "1x");
            commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Value", 1);
            commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Min", 1);
            commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Max", FALLBACK_MAX_STACK);
            commandBuilder.set(BUY_ACTION_BUTTON_SELECTOR + ".Disabled", true);
            commandBuilder.set(SELL_ACTION_BUTTON_SELECTOR + ".Disabled", true);
            String selectItemFirst = MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.select_item_first");
            commandBuilder.set(BUY_ACTION_BUTTON_SELECTOR + ".TooltipText", selectItemFirst);
            commandBuilder.set(SELL_ACTION_BUTTON_SELECTOR + ".TooltipText", selectItemFirst);

            for (int amount : QUICK_AMOUNTS) {
                commandBuilder.set("#Amount" + amount + "Button.Disabled", false);
            }
            return;
        }

        commandBuilder.set("#DetailPane.Visible", true);

        int maxStackSize = resolveMaxStackSize(selectedItem.getItemId());
        // The amount is clamped again against this item's real max stack, which also corrects the
        // field for the next event.
        selectedAmount = Math.max(1, Math.min(selectedAmount, maxStackSize));

        commandBuilder.set("#DetailItemIcon.ItemId", selectedItem.getItemId());
        commandBuilder.set(
                "#DetailItemName.TextSpans",
                Message.translation(new ItemStack(selectedItem.getItemId()).getItem().getTranslationKey())
        );
        commandBuilder.set("#DetailBuyPriceValue.Text",
                selectedItem.isBuyable()
                        ? EconomyProvider.formatCurrency(selectedItem.getBuyPrice())
                        : MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.not_available"));
        commandBuilder.set("#DetailSellPriceValue.Text",
                selectedItem.isSellable()
                        ? EconomyProvider.formatCurrency(selectedItem.getSellPrice())
                        : MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.not_available"));
        commandBuilder.set("#AmountValue.Text", selectedAmount + "x");
        commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Value", selectedAmount);
        commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Min", 1);
        commandBuilder.set(AMOUNT_SLIDER_SELECTOR + ".Max", maxStackSize);

        for (int amount : QUICK_AMOUNTS) {
            String selector = "#Amount" + amount + "Button";
            // A quick amount larger than one stack is hidden, disabled and left unbound; the
            // others send set_amount with their number as text.
            boolean available = amount <= maxStackSize;
            commandBuilder.set(selector + ".Visible", available);
            commandBuilder.set(selector + ".Disabled", !available);

            if (!available) {
                continue;
            }

            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    selector,
                    new EventData()
                            .append(ACTION_KEY, ACTION_SET_AMOUNT)
                            .append(AMOUNT_KEY, String.valueOf(amount)),
                    false
            );
        }

        // The balance, free space and item count are read once and shared by the enable checks and
        // the tooltip texts, so both agree.
        double currentBalance = getBalanceSafe();
        int availableInventorySpace = PlayerInventory.getAvailableSpaceForItem(store, ref, selectedItem.getItemId(), maxStackSize);
        int availableItemCount = PlayerInventory.countItem(store, ref, selectedItem.getItemId());
        // Buying requires the permission, a buyable item, room for the full amount and enough
        // money. For example, a price of 2.5 for an amount of 50 needs a balance of 125.
        boolean canBuy = hasPermission("essentialsplus.adminshop.buy")
                && selectedItem.isBuyable()
                && availableInventorySpace >= selectedAmount
                && currentBalance >= (selectedItem.getBuyPrice() * selectedAmount);
        // Selling is enabled as soon as one item is held, even if fewer than the selected amount;
        // handleSellAction then sells only what is there.
        boolean canSell = hasPermission("essentialsplus.adminshop.sell")
                && selectedItem.isSellable()
                && availableItemCount > 0;

        commandBuilder.set(BUY_ACTION_BUTTON_SELECTOR + ".Disabled", !canBuy);
        commandBuilder.set(SELL_ACTION_BUTTON_SELECTOR + ".Disabled", !canSell);
        // The tooltips repeat the same checks in the same order, so a disabled button explains the
        // first condition that failed.
        String buyHint = getBuyHint(selectedItem, currentBalance, availableInventorySpace);
        String sellHint = getSellHint(selectedItem, availableItemCount);
        commandBuilder.set(BUY_ACTION_BUTTON_SELECTOR + ".TooltipText", buyHint);
        commandBuilder.set(SELL_ACTION_BUTTON_SELECTOR + ".TooltipText", sellHint);

        // Disabled buttons get no binding, so clicking them sends no action; the handlers still
        // re-check everything themselves.
        if (canBuy) {
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    BUY_ACTION_BUTTON_SELECTOR,
                    EventData.of(ACTION_KEY, ACTION_BUY),
                    false
            );
        }

        if (canSell) {
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    SELL_ACTION_BUTTON_SELECTOR,
                    EventData.of(ACTION_KEY, ACTION_SELL),
                    false
            );
        }
    }

    /**
     * With no displayed entries, the selection is cleared and the amount reset to 1. Otherwise a
     * selection that is null or hidden by the filters moves to the first displayed entry.
     */
    private void syncSelectedItem(@Nonnull List<AdminShopElement> displayedElements) {
        if (displayedElements.isEmpty()) {
            selectedItemId = null;
            selectedAmount = 1;
            return;
        }

        boolean hasSelected = selectedItemId != null
                && displayedElements.stream().anyMatch(element -> element.getShopItem().getItemId().equals(selectedItemId));
        if (!hasSelected) {
            selectedItemId = displayedElements.get(0).getShopItem().getItemId();
        }

        // Uses the possibly new selection, so the amount never exceeds that item's max stack.
        selectedAmount = Math.max(1, Math.min(selectedAmount, resolveCurrentMaxStack()));
    }

    /**
     * Returns null instead of throwing; Integer.parseInt also rejects null text with
     * NumberFormatException, so a missing amount yields null as well.
     */
    private Integer parseAmount(@Nonnull String amount) {
        try {
            return Integer.parseInt(amount);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Uses the fallback max stack while nothing is selected, so the clamp still has an upper
     * bound.
     */
    private int resolveCurrentMaxStack() {
        if (selectedItemId == null) {
            return FALLBACK_MAX_STACK;
        }

        return resolveMaxStackSize(selectedItemId);
    }

    @Nonnull
    private String resolveEmptyStateMessage() {
        if (shopElements.isEmpty()) {
            if (hasPermission("essentialsplus.adminshop.admin.add")) {
                return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.empty.with_add_hint");
            }
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.empty");
        }

        if (searchQuery.isBlank()) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.no_results.generic");
        }

        return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.no_results", Map.of("{query}", searchQuery));
    }

    @Nonnull
    private String getBuyHint(@Nonnull de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem selectedItem,
                              double currentBalance,
                              int availableInventorySpace) {
        String itemName = getItemDisplayName(selectedItem.getItemId());

        if (!hasPermission("essentialsplus.adminshop.buy")) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.buy.no_permission");
        }

        if (!selectedItem.isBuyable()) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.buy.not_buyable");
        }

        if (availableInventorySpace < selectedAmount) {
            return MessageUtils.getTranslated(
                    playerRef,
                    "essentialsplus.adminshop.gui.tooltip.buy.not_enough_space",
                    Map.of("{amount}", String.valueOf(selectedAmount))
            );
        }

        double totalCost = selectedItem.getBuyPrice() * selectedAmount;
        if (currentBalance < totalCost) {
            return MessageUtils.getTranslated(
                    playerRef,
                    "essentialsplus.adminshop.gui.tooltip.buy.missing_funds",
                    Map.of("{amount}", EconomyProvider.formatCurrency(totalCost - currentBalance))
            );
        }

        return MessageUtils.getTranslated(
                playerRef,
                "essentialsplus.adminshop.gui.tooltip.buy.preview",
                Map.of(
                        "{price}", EconomyProvider.formatCurrency(totalCost),
                        "{amount}", String.valueOf(selectedAmount),
                        "{item}", itemName
                )
        );
    }

    @Nonnull
    private String getSellHint(@Nonnull de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem selectedItem,
                               int availableItemCount) {
        String itemName = getItemDisplayName(selectedItem.getItemId());

        if (!hasPermission("essentialsplus.adminshop.sell")) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.sell.no_permission");
        }

        if (!selectedItem.isSellable()) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.sell.not_sellable");
        }

        if (availableItemCount <= 0) {
            return MessageUtils.getTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.sell.no_items");
        }

        if (availableItemCount < selectedAmount) {
            double maxEarnings = selectedItem.getSellPrice() * availableItemCount;
            return MessageUtils.getTranslated(
                    playerRef,
                    "essentialsplus.adminshop.gui.tooltip.sell.preview.max_available",
                    Map.of(
                            "{price}", EconomyProvider.formatCurrency(maxEarnings),
                            "{amount}", String.valueOf(availableItemCount),
                            "{item}", itemName
                    )
            );
        }

        double totalEarnings = selectedItem.getSellPrice() * selectedAmount;
        return MessageUtils.getTranslated(
                playerRef,
                "essentialsplus.adminshop.gui.tooltip.sell.preview",
                Map.of(
                        "{price}", EconomyProvider.formatCurrency(totalEarnings),
                        "{amount}", String.valueOf(selectedAmount),
                        "{item}", itemName
                )
        );
    }

    @Nonnull
    private String getItemDisplayName(@Nonnull String itemId) {
        String normalized = itemId.replace('_', ' ')
                .replace('-', ' ')
                .trim();
        if (normalized.isEmpty()) {
            return itemId;
        }

        String[] words = normalized.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // The first letter is upper-cased and the rest lower-cased with Locale.ROOT, so the
            // result does not depend on the server's locale.
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }

        return builder.toString();
    }

    /**
     * The fast checks run synchronously: amount, permission, shop entry, buyable, player present
     * and inventory space. The money is then checked and taken asynchronously, and the items are
     * added inside world.execute, with a refund for whatever did not fit.
     */
    private void handleBuyAction(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull String itemId,
                                 int amount) {
        if (amount < 1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_amount");
            return;
        }

        if (!hasPermission("essentialsplus.adminshop.buy")) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.buy.no_permission");
            return;
        }

        de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);
        if (shopItem == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_in_shop", Map.of("{item}", itemId));
            return;
        }

        if (!shopItem.isBuyable()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_buyable", Map.of("{item}", itemId));
            return;
        }

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        // Space is computed with the same max stack the detail pane used, so the checks match what
        // the player saw.
        int maxStackSize = resolveMaxStackSize(itemId);
        int availableSpace = PlayerInventory.getAvailableSpaceForItem(store, ref, itemId, maxStackSize);
        if (availableSpace < amount) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.inventory_full");
            return;
        }

        // The total is fixed here and captured by the callbacks; the unit price is read again from
        // shopItem for refunds and messages.
        double totalCost = shopItem.getBuyPrice() * amount;
        World world = store.getExternalData().getWorld();

        // The whole purchase runs as the body passed to CommandInterceptionManager under the label
        // "adminshop buy".
        CommandInterceptionManager.executeWithInterception(playerRef, "adminshop buy", world, () -> {
            // Funds are checked again against the economy, because the balance shown on the page
            // may be out of date by now.
            EconomyProvider.hasBalance(playerRef.getUuid(), totalCost).thenAccept(hasEnough -> {
                if (!hasEnough) {
                    double currentBalance = getBalanceSafe();
                    String missingAmount = EconomyProvider.formatCurrency(Math.max(0.0, totalCost - currentBalance));
                    MessageUtils.sendTranslated(
                            playerRef,
                            "essentialsplus.adminshop.error.insufficient_funds",
                            Map.of("{required}", missingAmount)
                    );
                    return;
                }

                // Money is taken before any items are given; the inventory work then runs via
                // world.execute once the new balance is known.
                EconomyProvider.decreaseBalance(playerRef.getUuid(), totalCost, "AdminShop UI: Bought " + amount + "x " + itemId)
                        .thenAccept(newBalance -> world.execute(() -> {
                            Player worldPlayer = store.getComponent(ref, Player.getComponentType());
                            // If the player entity is gone by then, the full cost is paid back and
                            // nothing is added.
                            if (worldPlayer == null) {
                                EconomyProvider.increaseBalance(playerRef.getUuid(), totalCost, "AdminShop UI: Refund " + amount + "x " + itemId);
                                return;
                            }

                            // addItem returns the count that did not fit, and only that part is
                            // refunded. For example, buying 50 with 10 left over delivers 40 and
                            // refunds 10 times the unit price.
                            int remaining = PlayerInventory.addItem(store, ref, itemId, amount, maxStackSize);
                            int boughtAmount = amount - remaining;
                            if (remaining > 0) {
                                EconomyProvider.increaseBalance(playerRef.getUuid(), shopItem.getBuyPrice() * remaining, "AdminShop UI: Refund " + remaining + "x " + itemId);
                            }
                            // When nothing fit, the refund above already returned the full cost,
                            // so only the inventory-full message and a refresh follow.
                            if (boughtAmount <= 0) {
                                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.inventory_full");
                                refreshPage(ref, store);
                                return;
                            }

                            MessageUtils.sendTranslated(
                                    playerRef,
                                    "essentialsplus.adminshop.buy.success",
                                    Map.of(
                                            "{amount}", String.valueOf(boughtAmount),
                                            "{item}", itemId,
                                            "{cost}", EconomyProvider.formatCurrency(shopItem.getBuyPrice() * boughtAmount),
                                            "{balance}", EconomyProvider.formatCurrency(newBalance)
                                    )
                            );

                            if (boughtAmount < amount) {
                                MessageUtils.sendTranslated(
                                        playerRef,
                                        "essentialsplus.adminshop.buy.partial",
                                        Map.of(
                                                "{requested}", String.valueOf(amount),
                                                "{bought}", String.valueOf(boughtAmount)
                                        )
                                );
                            }

                            refreshPage(ref, store);
                        }))
                        .exceptionally(ex -> {
                            // Exceptions from a CompletableFuture usually arrive wrapped, so the
                            // cause's message is preferred, with "unknown" when neither has one.
                            String errorMessage = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                            MessageUtils.sendTranslated(
                                    playerRef,
                                    "essentialsplus.error.economy_error",
                                    Map.of("{error}", errorMessage == null ? "unknown" : errorMessage)
                            );
                            return null;
                        });
            }).exceptionally(ex -> {
                String errorMessage = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                MessageUtils.sendTranslated(
                        playerRef,
                        "essentialsplus.error.economy_error",
                        Map.of("{error}", errorMessage == null ? "unknown" : errorMessage)
                );
                return null;
            });
        });
    }

    /**
     * Validates the request synchronously, then inside the interception and world.execute it
     * counts, removes and credits the items. If crediting fails, the removed items are added back.
     */
    private void handleSellAction(@Nonnull Ref<EntityStore> ref,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull String itemId,
                                  int amount) {
        if (amount < 1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.invalid_amount");
            return;
        }

        if (!hasPermission("essentialsplus.adminshop.sell")) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.gui.tooltip.sell.no_permission");
            return;
        }

        de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem shopItem = EssentialsPlus.getAdminShopManager().getItem(itemId);
        if (shopItem == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_in_shop", Map.of("{item}", itemId));
            return;
        }

        if (!shopItem.isSellable()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_sellable", Map.of("{item}", itemId));
            return;
        }

        World world = store.getExternalData().getWorld();

        CommandInterceptionManager.executeWithInterception(playerRef, "adminshop sell", world, () -> {
            world.execute(() -> {
                Player player = store.getComponent(ref, Player.getComponentType());
                if (player == null) {
                    return;
                }

                // The count is taken inside world.execute, so it reflects the inventory at the
                // moment of the sale, not when the page was last rendered.
                int availableItemCount = PlayerInventory.countItem(store, ref, itemId);
                if (availableItemCount <= 0) {
                    MessageUtils.sendTranslated(
                            playerRef,
                            "essentialsplus.adminshop.error.not_enough_items",
                            Map.of("{has}", String.valueOf(availableItemCount), "{requested}", String.valueOf(amount))
                    );
                    refreshPage(ref, store);
                    return;
                }

                // Sells at most what is held. For example, a requested 50 with 20 held sells 20.
                int amountToSell = Math.min(amount, availableItemCount);
                int removed = PlayerInventory.removeItem(store, ref, itemId, amountToSell);
                if (removed <= 0) {
                    MessageUtils.sendTranslated(
                            playerRef,
                            "essentialsplus.adminshop.error.not_enough_items",
                            Map.of("{has}", "0", "{requested}", String.valueOf(amount))
                    );
                    refreshPage(ref, store);
                    return;
                }

                // Earnings are based on the number actually removed, which can be lower than
                // amountToSell.
                double totalEarnings = shopItem.getSellPrice() * removed;
                EconomyProvider.increaseBalance(playerRef.getUuid(), totalEarnings, "AdminShop UI: Sold " + removed + "x " + itemId)
                        .thenAccept(newBalance -> world.execute(() -> {
                            MessageUtils.sendTranslated(
                                    playerRef,
                                    "essentialsplus.adminshop.sell.success",
                                    Map.of(
                                            "{amount}", String.valueOf(removed),
                                            "{item}", itemId,
                                            "{earnings}", EconomyProvider.formatCurrency(totalEarnings),
                                            "{balance}", EconomyProvider.formatCurrency(newBalance)
                                    )
                            );
                            refreshPage(ref, store);
                        }))
                        .exceptionally(ex -> {
                            world.execute(() -> {
                                if (store.getComponent(ref, Player.getComponentType()) == null) {
                                    return;
                                }
                                PlayerInventory.addItem(store, ref, itemId, removed, resolveMaxStackSize(itemId));
                                refreshPage(ref, store);
                            });
                            String errorMessage = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                            MessageUtils.sendTranslated(
                                    playerRef,
                                    "essentialsplus.error.economy_error",
                                    Map.of("{error}", errorMessage == null ? "unknown" : errorMessage)
                            );
                            return null;
                        });
            });
        });
    }

    /**
     * Used after trades: it reloads shop items, so price or listing changes show up, and then
     * re-renders from scratch.
     */
    private void refreshPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        reloadShopElements();
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        updateShopList(ref, commandBuilder, eventBuilder, store);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Sorts again by lower-cased id, so the list order does not depend on the manager's ordering
     * or on letter case.
     */
    private void reloadShopElements() {
        List<de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem> items =
                EssentialsPlus.getAdminShopManager().getSortedItems();

        shopElements.clear();
        items.stream()
                .sorted(Comparator.comparing(item -> item.getItemId().toLowerCase(Locale.ROOT)))
                .map(AdminShopElement::new)
                .forEach(shopElements::add);
    }

    @Nonnull
    private List<AdminShopElement> getDisplayedElements() {
        if (searchQuery.isBlank()) {
            return new ArrayList<>(shopElements);
        }

        return shopElements.stream()
                .filter(element -> element.getShopItem().getItemId().toLowerCase(Locale.ROOT).contains(searchQuery))
                .toList();
    }

    @Nonnull
    private List<AdminShopElement> getDisplayedElements(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return getDisplayedElements().stream()
                .filter(element -> !inventoryOnlyFilter || PlayerInventory.countItem(store, ref, element.getShopItem().getItemId()) > 0)
                .toList();
    }

    @Nonnull
    private String normalizeSearchQuery(@Nonnull String rawQuery) {
        return rawQuery.trim().toLowerCase(Locale.ROOT);
    }

    private boolean hasPermission(@Nonnull String permission) {
        // True only when the permissions module reports the permission for this player's UUID.
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), permission) == Boolean.TRUE.booleanValue();
    }

    /**
     * Blocks until the economy answers; any failure yields 0.0, which also disables buying any
     * item with a positive price.
     */
    private double getBalanceSafe() {
        try {
            return EconomyProvider.getBalance(playerRef.getUuid()).join();
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Builds an ItemStack only to read the item's max stack; a missing item, a zero or negative
     * max stack, or any exception all give FALLBACK_MAX_STACK.
     */
    private int resolveMaxStackSize(@Nonnull String itemId) {
        try {
            ItemStack stack = new ItemStack(itemId);
            if (stack.getItem() == null || stack.getItem().getMaxStack() <= 0) {
                return FALLBACK_MAX_STACK;
            }

            return stack.getItem().getMaxStack();
        } catch (Exception ex) {
            return FALLBACK_MAX_STACK;
        }
    }

    /**
     * Decoded UI event payload; keys the event did not send stay null, and handleDataEvent relies
     * on that to tell which input changed.
     */
    public static final class AdminShopPageData {
        /**
         * Keys used by the value-bound bindings in updateShopList, where the event sends an
         * element's current value rather than a fixed string.
         */
        static final String SEARCH_QUERY = "@SearchQuery";
        static final String SELECTED_AMOUNT = "@SelectedAmount";
        static final String INVENTORY_ONLY_FILTER = "@InventoryOnlyFilter";

        /**
         * Amount is decoded as a string and parsed later by parseAmount, while the slider value is
         * decoded as a float and rounded in handleDataEvent.
         */
        public static final BuilderCodec<AdminShopPageData> CODEC = BuilderCodec.builder(AdminShopPageData.class, AdminShopPageData::new)
                .append(new KeyedCodec<>(ACTION_KEY, Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>(ITEM_ID_KEY, Codec.STRING), (d, v) -> d.itemId = v, d -> d.itemId).add()
                .append(new KeyedCodec<>(AMOUNT_KEY, Codec.STRING), (d, v) -> d.amount = v, d -> d.amount).add()
                .append(new KeyedCodec<>(SEARCH_QUERY, Codec.STRING), (d, v) -> d.searchQuery = v, d -> d.searchQuery).add()
                .append(new KeyedCodec<>(SELECTED_AMOUNT, Codec.FLOAT), (d, v) -> d.selectedAmount = v, d -> d.selectedAmount).add()
                .append(new KeyedCodec<>(INVENTORY_ONLY_FILTER, Codec.BOOLEAN), (d, v) -> d.inventoryOnlyFilter = v, d -> d.inventoryOnlyFilter).add()
                .build();

        private String action;
        private String itemId;
        private String amount;
        private String searchQuery;
        private Float selectedAmount;
        private Boolean inventoryOnlyFilter;
    }
}
