/*
 * Shows the admin shop's sorted items to the command sender, ten per page, listing each item's buy
 * and sell prices or N/A for a side the item does not offer. Page checks and index arithmetic run
 * first, and only the header, the item lines and the next-page footer are sent inside the
 * interception wrapper.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyProvider;
import de.rennetia.essentialsplus.features.economy.adminshop.AdminShopItem;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class AdminShopListCommand extends CommandBase {
    /**
     * The page size drives both the page count and the slice bounds below.
     */
    private static final int ITEMS_PER_PAGE = 10;

    private final OptionalArg<Integer> pageArg;

    public AdminShopListCommand() {
        super("list", "List all admin shop items");
        this.pageArg = withOptionalArg("page", "Page number to view", ArgTypes.INTEGER);
        requirePermission("essentialsplus.adminshop.admin.list");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {

        // Items are listed in whatever order getSortedItems returns; an empty shop short-circuits
        // before the page argument is read.
        List<AdminShopItem> items = EssentialsPlus.getAdminShopManager().getSortedItems();

        if (items.isEmpty()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.adminshop.list.empty");
            return;
        }

        Integer page = pageArg.get(context);
        // If no page is given, the first page is shown.
        if (page == null) {
            page = 1;
        }

        if (page < 1) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.adminshop.error.invalid_page");
            return;
        }

        // The page count is rounded up; for example, 23 items give 3 pages. Because the list is
        // non-empty, there is always at least one page.
        int totalPages = (int) Math.ceil((double) items.size() / ITEMS_PER_PAGE);

        if (page > totalPages) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.adminshop.list.page_not_found",
                    Map.of("{page}", String.valueOf(page), "{maxPages}", String.valueOf(totalPages)));
            return;
        }

        // For example, with 23 items, page 3 slices indices 20 to min(30, 23) = 23, which gives
        // three lines.
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, items.size());
        // subList returns a view over the item list, not a copy.
        List<AdminShopItem> pageItems = items.subList(startIndex, endIndex);

        // page is reassigned above, so an effectively final copy is needed for use inside the
        // lambda.
        Integer finalPage = page;
        CommandInterceptionManager.executeWithInterception(context, "adminshop " + getName(), () -> {
            MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.list.header",
                    Map.of("{page}", String.valueOf(finalPage),
                            "{maxPages}", String.valueOf(totalPages),
                            "{total}", String.valueOf(items.size())));

            for (AdminShopItem item : pageItems) {
                // N/A stands in for the price on a side where the item is not buyable or not
                // sellable.
                String buyPrice = item.isBuyable() ? EconomyProvider.formatCurrency(item.getBuyPrice()) : "N/A";
                String sellPrice = item.isSellable() ? EconomyProvider.formatCurrency(item.getSellPrice()) : "N/A";

                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.list.line",
                        Map.of("{item}", item.getItemId(),
                                "{buyPrice}", buyPrice,
                                "{sellPrice}", sellPrice));
            }

            // The footer pointing to the next page is sent only when a later page exists.
            if (finalPage < totalPages) {
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.list.footer",
                        Map.of("{nextPage}", String.valueOf(finalPage + 1)));
            }
        });
    }
}
