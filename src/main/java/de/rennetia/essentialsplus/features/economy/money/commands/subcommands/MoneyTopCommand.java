/*
 * Handles the "top" money subcommand, showing balances ten per page. It first requires the economy
 * to be enabled and a page of at least 1. Then, through the interception manager, it requests
 * balances with bounds 1 and Integer.MAX_VALUE. When the asynchronous result arrives, it slices
 * the requested page by position, sends a header, one line per player and a footer when more pages
 * follow. Failures of the asynchronous stage are reported using the message of the exception's
 * cause.
 */
package de.rennetia.essentialsplus.features.economy.money.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.economy.EconomyAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class MoneyTopCommand extends CommandBase {

    private static final int ENTRIES_PER_PAGE = 10;

    @Nonnull
    private final OptionalArg<Integer> pageArg;

    public MoneyTopCommand() {
        super("top", "View the top richest players.");
        this.pageArg = withOptionalArg("page", "Page number to view.", ArgTypes.INTEGER);
        requirePermission("essentialsplus.money.top");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        if (!EconomyAPI.isEnabled()) {
            MessageUtils.sendRawWithOldTag(context.sender(), "This feature is currently only available with the EssentialsPlus economy plugin.");
            return;
        }
        Integer page = pageArg.get(context);
        // With no page given the first page is shown; zero or negative values are rejected just
        // below.
        if (page == null) page = 1;

        if (page < 1) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.error.invalid_page");
            return;
        }

        // The lambda needs an effectively final variable, and page is reassigned above, so a
        // separate copy is captured.
        Integer finalPage = page;

        CommandInterceptionManager.executeWithInterception(context, "money " + getName(), () ->
                EconomyAPI.getTopBalances(1, Integer.MAX_VALUE).thenAccept(topBalances -> {
            if (topBalances.isEmpty()) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.top.empty");
                return;
            }

            // Ceiling division, so a partial page counts as a page: 25 entries give 3 pages.
            int totalPages = (int) Math.ceil((double) topBalances.size() / ENTRIES_PER_PAGE);
            if (finalPage > totalPages) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.top.page_not_found", Map.of("{page}", String.valueOf(finalPage), "{maxPages}", String.valueOf(totalPages)));
                return;
            }

            // For page 3 of 25 entries, startIndex is 20 and endIndex is min(30, 25) = 25, giving
            // five lines ranked 21 to 25.
            int startIndex = (finalPage - 1) * ENTRIES_PER_PAGE;
            int endIndex = Math.min(startIndex + ENTRIES_PER_PAGE, topBalances.size());

            // Ranks follow the map's iteration order; copying entries into a list lets subList cut
            // out the page by index.
            List<Map.Entry<UUID, Double>> allEntries = new ArrayList<>(topBalances.entrySet());
            List<Map.Entry<UUID, Double>> pageEntries = allEntries.subList(startIndex, endIndex);

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.top.header", Map.of("{page}", String.valueOf(finalPage), "{maxPages}", String.valueOf(totalPages)));

            int rank = startIndex + 1;
            for (Map.Entry<UUID, Double> entry : pageEntries) {
                UUID playerUUID = entry.getKey();
                double balance = entry.getValue();
                String formattedBalance = EconomyAPI.formatCurrency(balance);

                // A sender without a UUID never matches, so only a player viewing their own entry
                // gets the self line key.
                boolean isViewer = context.sender().getUuid() != null && context.sender().getUuid().equals(playerUUID);
                String lineKey = isViewer ? "essentialsplus.money.top.line_self" : "essentialsplus.money.top.line";

                //Get player name
                String playerName = EssentialsPlus.getUserManager().getUser(playerUUID).getUsername();
                MessageUtils.sendTranslated(context.sender(), lineKey, Map.of("{rank}", String.valueOf(rank), "{player}", playerName, "{balance}", formattedBalance));

                rank++;
            }

            // The footer pointing to the next page is sent only when that page exists.
            if (finalPage < totalPages) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.money.top.footer", Map.of("{nextPage}", String.valueOf(finalPage + 1)));
            }

        }).exceptionally(ex -> {
            // Returning null completes the chain normally after the error message has been sent.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.economy_error", Map.of("{error}", ex.getCause().getMessage()));
            return null;
        }));
    }
}
