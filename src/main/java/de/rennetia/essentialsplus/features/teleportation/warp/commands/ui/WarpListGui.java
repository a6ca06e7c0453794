/*
 * Shows a player an interactive list of warps in a custom page, and lets them teleport to a warp,
 * delete it, reorder it or search the list. build appends the layout, loads every warp from
 * WarpsManager into the name-sorted warpElements cache, and renders rows through updateWarpList.
 * That method filters the rows by permission and search query and sorts them by descending order
 * value. Each client event is decoded into WarpPageData, and handleDataEvent acts on whichever
 * field is set. The page shares three pieces of state across events: warpElements, searchQuery and
 * pendingDeleteWarpName. Changes are pushed back to the client with sendUpdate.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.events.EventUtils;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.interceptions.TeleportWarmupAction;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportManager;
import de.rennetia.essentialsplus.common.utils.teleportation.TeleportUtils;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Client events reach handleDataEvent already decoded into WarpPageData by WarpPageData.CODEC,
 * which is passed to the super constructor.
 */
public class WarpListGui extends InteractiveCustomUIPage<WarpListGui.WarpPageData> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Appended only once, in build; the partial rebuilds after that assume its elements already
     * exist.
     */
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_warp.ui";
    /**
     * These four keys are the same strings as WarpPageData's WARP_NAME, ORDER_UP_WARP_NAME,
     * ORDER_DOWN_WARP_NAME and DELETE_WARP_NAME. If they drifted apart, the bound events would
     * decode into no field and handleDataEvent would ignore them.
     */
    private static final String WARP_NAME_KEY = "WarpName";
    private static final String ORDER_UP_WARP_NAME_KEY = "OrderUpWarpName";
    private static final String ORDER_DOWN_WARP_NAME_KEY = "OrderDownWarpName";
    private static final String DELETE_WARP_NAME_KEY = "DeleteWarpName";
    private static final String SEARCH_INPUT_SELECTOR = "#SearchInput";
    /**
     * Used both to write the current query into the input and as the value sent with the
     * ValueChanged binding.
     */
    private static final String SEARCH_INPUT_VALUE_SELECTOR = "#SearchInput.Value";
    private static final String WARP_TITLE_SELECTOR = "#WarpTitle.Text";
    private static final String EMPTY_STATE_CONTAINER_SELECTOR = "#EmptyStateContainer";
    private static final String EMPTY_STATE_TEXT_SELECTOR = "#EmptyStateText";
    private static final String PERMISSION_DELETE_WARP = "essentialsplus.delwarp";
    private static final String PERMISSION_ORDER_GUI = "essentialsplus.warps.gui.order";
    /**
     * Left and right offsets for the teleport button. 66 leaves room for the order buttons and 104
     * for the delete button; 0 lets the button reach that edge when those controls are hidden.
     */
    private static final int TELEPORT_BUTTON_LEFT_WITH_ORDER_ANCHOR = 66;
    private static final int TELEPORT_BUTTON_LEFT_WITHOUT_ORDER_ANCHOR = 0;
    private static final int TELEPORT_BUTTON_RIGHT_WITH_DELETE_ANCHOR = 104;
    private static final int TELEPORT_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR = 0;

    /**
     * Holds every warp, sorted by name, whatever the player's permission or search. Rebuilt by
     * reloadWarpElements; getDisplayedWarpElements filters and re-sorts it for display.
     */
    private final List<WarpElement> warpElements = new ArrayList<>();
    /**
     * Kept trimmed and lower-cased by normalizeSearchQuery; an empty value shows every permitted
     * warp.
     */
    private String searchQuery = "";
    /**
     * Name of the warp whose delete button was clicked once and now awaits a confirming second
     * click; null when none. Teleport, reorder and search events reset it.
     */
    private String pendingDeleteWarpName = null;

    public WarpListGui(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, WarpPageData.CODEC);
    }

    /**
     * The layout must be appended before updateWarpList sets its selectors, and the cache is
     * reloaded so each opening reflects the current warps.
     */
    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        commandBuilder.append(PAGE_LAYOUT);
        reloadWarpElements();
        updateWarpList(ref, commandBuilder, eventBuilder, store);
    }

    private void updateWarpList(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        // Title and search value are re-set on every rebuild, so a partial update leaves the input
        // holding the normalized query.
        commandBuilder.set(WARP_TITLE_SELECTOR, MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.title"));
        commandBuilder.set(SEARCH_INPUT_VALUE_SELECTOR, searchQuery);
        // Each change of the input sends its value under WarpPageData.SEARCH_QUERY, which
        // handleDataEvent handles in its search branch.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                SEARCH_INPUT_SELECTOR,
                EventData.of(WarpPageData.SEARCH_QUERY, SEARCH_INPUT_VALUE_SELECTOR),
                false
        );

        // Rows are rebuilt from scratch, so row i of the group is always the i-th displayed warp.
        commandBuilder.clear("#WarpGroup");
        List<WarpElement> displayedWarpElements = getDisplayedWarpElements();
        // With no displayed warps this is -1, the loop body never runs and the empty state below
        // is shown.
        int lastIndex = displayedWarpElements.size() - 1;
        // Checked once per rebuild rather than once per row.
        boolean canDeleteWarps = hasPermission(PERMISSION_DELETE_WARP);
        boolean canReorderWarps = hasPermission(PERMISSION_ORDER_GUI);

        int i = 0;
        int filteredCount = 0;
        for (WarpElement element : displayedWarpElements) {
            String selector = "#WarpGroup[" + i + "]";
            boolean isFirstEntry = i == 0;
            boolean isLastEntry = i == lastIndex;
            boolean canUseWarp = hasWarpPermission(element.getWarp());

            element.addButton(commandBuilder, eventBuilder, selector, playerRef);
            // Marks the row awaiting confirmation by swapping its delete label for the confirm
            // text, shown in yellow.
            if (canDeleteWarps && isPendingDeleteCandidate(element.getWarp().getName())) {
                commandBuilder.set(selector + " #DeleteLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.delete.confirm"));
                commandBuilder.set(selector + " #DeleteLabel.Style.TextColor", "#ffff55");
            }
            if (!canDeleteWarps) {
                commandBuilder.set(selector + " #DeleteButton.Visible", false);
            }
            if (!canReorderWarps) {
                commandBuilder.set(selector + " #OrderUpButton.Visible", false);
                commandBuilder.set(selector + " #OrderDownButton.Visible", false);
            }
            commandBuilder.setObject(
                    selector + " #TeleportButton.Anchor",
                    createTeleportAnchor(canDeleteWarps, canReorderWarps)
            );

            // A warp the player may not use keeps its row but gets a disabled button and, below,
            // no Activating binding, so clicking it sends nothing.
            if (!canUseWarp) {
                commandBuilder.set(selector + " #TeleportButton.Disabled", true);
            }

            // The first row cannot move up and the last cannot move down. With three rows, row 0
            // has only "down" active, row 1 has both, and row 2 has only "up".
            if (!canReorderWarps || isFirstEntry) {
                commandBuilder.set(selector + " #OrderUpButton.Disabled", true);
                commandBuilder.set(selector + " #OrderUpLabel.Style.TextColor", "#797b7c");
            }
            if (!canReorderWarps || isLastEntry) {
                commandBuilder.set(selector + " #OrderDownButton.Disabled", true);
                commandBuilder.set(selector + " #OrderDownLabel.Style.TextColor", "#797b7c");
            }

            LOGGER.at(Level.FINEST).log("[EssentialsPlus] Adding warp to UI: " + element.getWarp().getName());

            if (canUseWarp) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #TeleportButton",
                        EventData.of(WARP_NAME_KEY, element.getWarp().getName()), false);
            }
            if (canReorderWarps && !isFirstEntry) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #OrderUpButton",
                        EventData.of(ORDER_UP_WARP_NAME_KEY, element.getWarp().getName()), false);
            }
            if (canReorderWarps && !isLastEntry) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #OrderDownButton",
                        EventData.of(ORDER_DOWN_WARP_NAME_KEY, element.getWarp().getName()), false);
            }
            if (canDeleteWarps) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #DeleteButton",
                        EventData.of(DELETE_WARP_NAME_KEY, element.getWarp().getName()), false);
            }
            i++;
            filteredCount++;
        }

        // The inline group gives the message a place inside the cleared list. The text is "empty"
        // when no warps exist at all; otherwise it is "no_results" with the query filled in.
        if (filteredCount == 0) {
            commandBuilder.appendInline(
                    "#WarpGroup",
                    "Group #EmptyStateContainer { LayoutMode: Top; "
                            + "Label #EmptyStateText { Anchor: (Left: 8, Right: 8, Top: 8); "
                            + "Style: (HorizontalAlignment: Center, FontSize: 14, TextColor: #b4c8c9); } }"
            );
            String emptyStateText = warpElements.isEmpty()
                    ? MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.empty")
                    : MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.no_results", Map.of("{query}", searchQuery));
            commandBuilder.set(EMPTY_STATE_CONTAINER_SELECTOR + " " + EMPTY_STATE_TEXT_SELECTOR + ".Text", emptyStateText);
        }
    }

    /**
     * Top and bottom of 0 stretch the button vertically. Example: with delete and order both
     * allowed the anchor is left 66 and right 104; with neither it is 0 and 0.
     */
    @Nonnull
    private Anchor createTeleportAnchor(boolean withDeleteButton, boolean withOrderButtons) {
        Anchor anchor = new Anchor();
        anchor.setTop(Value.of(0));
        anchor.setBottom(Value.of(0));
        int leftOffset = withOrderButtons ? TELEPORT_BUTTON_LEFT_WITH_ORDER_ANCHOR : TELEPORT_BUTTON_LEFT_WITHOUT_ORDER_ANCHOR;

        int rightOffset = withDeleteButton ? TELEPORT_BUTTON_RIGHT_WITH_DELETE_ANCHOR : TELEPORT_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR;
        anchor.setLeft(Value.of(leftOffset));
        anchor.setRight(Value.of(rightOffset));
        return anchor;
    }

    /**
     * Only a result equal to Boolean.TRUE grants the permission; any other result counts as
     * denied.
     */
    private boolean hasPermission(@Nonnull String permission) {
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), permission) == Boolean.TRUE;
    }

    /**
     * Builds a per-warp node from the lower-cased name, so "Spawn" needs
     * "essentialsplus.warp.spawn"; the wildcard node grants every warp.
     */
    private boolean hasWarpPermission(@Nonnull Warp warp) {
        String warpPermission = "essentialsplus.warp." + warp.getName().toLowerCase(Locale.ROOT);
        return hasPermission(warpPermission)
                || hasPermission("essentialsplus.warp.*");
    }

    /**
     * Decides whether warps the player cannot use are left out of the list instead of shown
     * disabled. It answers true when the config or its warps section is missing.
     */
    private boolean shouldHideWarpsWithoutPermission() {
        ConfigManager configManager = EssentialsPlus.getConfigManager();
        if (configManager == null || configManager.getWarps() == null) {
            // Keep warp GUI access permission-based even if feature config is unavailable.
            return true;
        }
        return configManager.getWarps().isHideWarpsWithoutPermission();
    }

    /**
     * Each binding sends one key, so normally only one field of the data is set. The checks below
     * run in a fixed order: teleport, delete, order up, order down, then search.
     */
    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull WarpPageData data
    ) {
        // Any click other than a second delete click cancels a pending delete confirmation.
        if (data.warpName != null) {
            pendingDeleteWarpName = null;
            WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
            Warp warp = warpsManager.getWarp(data.warpName);

            if (warp == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.error.not_found", Map.of("{warp}", data.warpName));
                this.close();
                return;
            }

            // Re-checked here because the event only carries a warp name, so the disabled button
            // alone is not relied on.
            String permission = "essentialsplus.warp." + warp.getName().toLowerCase(Locale.ROOT);
            if (!hasPermission(permission) && !hasPermission("essentialsplus.warp.*")) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.error.no_permission");
                this.close();
                return;
            }

            // Every failure path below sends a message and closes the page rather than leaving it
            // open.
            World warpWorld = Universe.get().getWorld(warp.getWorld());
            if (warpWorld == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found", Map.of("{warp}", data.warpName));
                this.close();
                return;
            }

            // The current position feeds the warmup action, and head rotation must also exist
            // before teleporting.
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

            if (transform == null || headRotation == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
                this.close();
                return;
            }

            // Captured for the success message sent from the nested callbacks.
            final String finalName = data.warpName;
            World currentWorld = Universe.get().getWorld(playerRef.getWorldUuid());

            if (currentWorld == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
                this.close();
                return;
            }

            // --- WARMUP INTERCEPTION ---
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    warpWorld,
                    new Vector3d(warp.getPosition()),
                    new Vector3d(transform.getPosition()),
                    new Rotation3f(warp.getRotation())
            );
            // CommandInterceptionManager decides whether and when the final lambda runs. The new
            // Vector3d and Rotation3f objects give the action its own copies of the warp's
            // position and rotation, so it does not hold those objects themselves.
            CommandInterceptionManager.executeWithTeleportInterception(
                    playerRef,
                    "warp",
                    currentWorld,
                    warmupAction,
                    TeleportManager.TeleportType.WARP,
                    () -> warpWorld.execute(() -> {
                        // The safe teleport is computed on the warp world's thread. Its result is
                        // applied on the player's current world, where this store lives; the
                        // teleport event with a WARP back location is raised before the Teleport
                        // component is added.
                        TeleportUtils.createSafeTeleportAsync(
                                warpWorld,
                                new Vector3d(warp.getPosition()),
                                new Rotation3f(warp.getRotation()),
                                teleport -> {
                                    currentWorld.execute(() -> {
                                        EventUtils.executePlayerTeleportEvent(store, ref, playerRef, teleport, BackManager.BackLocationType.WARP);
                                        store.addComponent(ref, Teleport.getComponentType(), teleport);
                                        MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.success", Map.of("{warp}", finalName));
                                    });
                                }
                        );
                    })
            );

            // The page closes as soon as the request is handed to the interception manager, before
            // the teleport callback runs.
            this.close();
        }

        if (data.deleteWarpName != null) {
            handleDeleteAction(ref, store, data.deleteWarpName);
            return;
        }

        // Order up passes +1 and order down passes -1; adjustWarpOrder maps these to the
        // neighbouring index.
        if (data.orderUpWarpName != null) {
            pendingDeleteWarpName = null;
            adjustWarpOrder(ref, store, data.orderUpWarpName, 1);
            return;
        }

        if (data.orderDownWarpName != null) {
            pendingDeleteWarpName = null;
            adjustWarpOrder(ref, store, data.orderDownWarpName, -1);
            return;
        }

        // Events whose normalized query matches the current one cause no rebuild and no update.
        if (data.searchQuery != null) {
            String normalizedQuery = normalizeSearchQuery(data.searchQuery);
            if (Objects.equals(searchQuery, normalizedQuery)) {
                return;
            }
            searchQuery = normalizedQuery;
            pendingDeleteWarpName = null;

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            updateWarpList(ref, commandBuilder, eventBuilder, store);
            sendUpdate(commandBuilder, eventBuilder, false);
        }
    }

    /**
     * Deleting takes two clicks. The first click on a name stores it as pending and re-renders the
     * row with the confirm label. A second click on the same name, compared case-insensitively,
     * clears the pending name and runs the deletion; a click on another warp's delete button moves
     * the pending mark to that warp.
     */
    private void handleDeleteAction(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull String warpName
    ) {
        if (!hasPermission(PERMISSION_DELETE_WARP)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_permission");
            return;
        }

        // A name that is empty or only whitespace is ignored without a message.
        String normalizedWarpName = warpName == null ? "" : warpName.trim();
        if (normalizedWarpName.isEmpty()) {
            return;
        }

        if (!isPendingDeleteCandidate(normalizedWarpName)) {
            pendingDeleteWarpName = normalizedWarpName;

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            updateWarpList(ref, commandBuilder, eventBuilder, store);
            sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }
        pendingDeleteWarpName = null;

        World currentWorld = Universe.get().getWorld(playerRef.getWorldUuid());
        if (currentWorld == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
            return;
        }

        // The deletion runs through the interception manager under the "delwarp" label. After
        // removing the warp from the plugin's data directory, it reloads the cache and pushes a
        // refreshed list.
        CommandInterceptionManager.executeWithInterception(
                playerRef,
                "delwarp",
                currentWorld,
                () -> {
                    WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
                    boolean removed = warpsManager.removeWarp(normalizedWarpName, EssentialsPlus.getPlugin().getDataDirectory().toFile());
                    if (removed) {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.delwarp.success", Map.of("{warp}", normalizedWarpName));
                    } else {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.delwarp.error.not_found", Map.of("{warp}", normalizedWarpName));
                    }

                    reloadWarpElements();

                    UICommandBuilder refreshCommandBuilder = new UICommandBuilder();
                    UIEventBuilder refreshEventBuilder = new UIEventBuilder();
                    updateWarpList(ref, refreshCommandBuilder, refreshEventBuilder, store);
                    sendUpdate(refreshCommandBuilder, refreshEventBuilder, false);
                }
        );
    }

    /**
     * Sorts all warps by descending order value, breaking ties by lower-cased name, and renumbers
     * them so every value is distinct. It then swaps the target with its neighbour, renumbers
     * again and saves asynchronously. Example: A=5, B=5, C=1 sorts to A, B, C and is renumbered to
     * 2, 1, 0. Moving C up swaps indexes 2 and 1, giving A=2, C=1, B=0. The neighbour is taken
     * from all warps, not from the filtered list on screen.
     */
    private void adjustWarpOrder(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull String warpName,
            int delta
    ) {
        if (!hasPermission(PERMISSION_ORDER_GUI)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_permission");
            return;
        }

        String normalizedWarpName = warpName.trim();
        if (normalizedWarpName.isEmpty()) {
            return;
        }

        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        List<Warp> allWarps = new ArrayList<>(warpsManager.getWarps());
        if (allWarps.isEmpty()) {
            return;
        }

        // Matches the sort in getDisplayedWarpElements, so without a filter the list positions
        // match the rows on screen.
        allWarps.sort(Comparator
                .comparingInt(Warp::getOrder).reversed()
                .thenComparing(warp -> warp.getName().toLowerCase(Locale.ROOT)));
        // Renumbering before the swap removes ties and gaps; otherwise swapping two warps that
        // share a value would change nothing.
        normalizeOrders(allWarps);

        int targetIndex = -1;
        for (int i = 0; i < allWarps.size(); i++) {
            if (allWarps.get(i).getName().equalsIgnoreCase(normalizedWarpName)) {
                targetIndex = i;
                break;
            }
        }

        // An unknown name sends a message, saves nothing, and still refreshes the list below.
        if (targetIndex == -1) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.warp.error.not_found", Map.of("{warp}", normalizedWarpName));
            reloadWarpElements();
        } else {
            // Positive delta means the warp should move up in GUI order, which is toward index 0.
            int targetSwapIndex = delta > 0 ? targetIndex - 1 : targetIndex + 1;
            // Moving the first warp up or the last one down finds no neighbour in range, so
            // nothing is swapped, but the orders are still renumbered and saved.
            if (targetSwapIndex >= 0 && targetSwapIndex < allWarps.size()) {
                Collections.swap(allWarps, targetIndex, targetSwapIndex);
            }
            normalizeOrders(allWarps);
            warpsManager.saveAsync(EssentialsPlus.getPlugin().getDataDirectory().toFile());
        }

        reloadWarpElements();
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        updateWarpList(ref, commandBuilder, eventBuilder, store);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Gives the first warp size-1 and each following one a value one lower, ending at 0. Three
     * warps get 2, 1 and 0.
     */
    private void normalizeOrders(@Nonnull List<Warp> warps) {
        int order = warps.size();
        for (Warp warp : warps) {
            order--;
            warp.setOrder(order);
        }
    }

    /**
     * Clears the cache and refills it from the manager in name order; the display order is applied
     * later, in getDisplayedWarpElements.
     */
    private void reloadWarpElements() {
        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        List<Warp> warps = warpsManager.getWarps();
        warpElements.clear();
        warps.stream()
                .sorted(Comparator.comparing(warp -> warp.getName().toLowerCase(Locale.ROOT)))
                .map(WarpElement::new)
                .forEach(warpElements::add);
    }

    /**
     * Copied into an ArrayList because Stream.toList returns an unmodifiable list. Rows are
     * ordered by descending order value, then by lower-cased name.
     */
    @Nonnull
    private List<WarpElement> getDisplayedWarpElements() {
        List<WarpElement> displayedWarps = warpElements.stream()
                .filter(element -> !shouldHideWarpsWithoutPermission() || hasWarpPermission(element.getWarp()))
                .filter(element -> matchesSearchQuery(element.getWarp()))
                .sorted(Comparator
                        .comparingInt((WarpElement element) -> element.getWarp().getOrder()).reversed()
                        .thenComparing(element -> element.getWarp().getName().toLowerCase(Locale.ROOT)))
                .toList();
        return new ArrayList<>(displayedWarps);
    }

    /**
     * A blank query matches everything. Otherwise the warp matches if its lower-cased name, its
     * world name, or its translated location description contains the query. The world name falls
     * back to the world id's string when the world is not loaded.
     */
    private boolean matchesSearchQuery(@Nonnull Warp warp) {
        if (searchQuery.isBlank()) {
            return true;
        }

        String normalizedWarpName = warp.getName().toLowerCase(Locale.ROOT);
        if (normalizedWarpName.contains(searchQuery)) {
            return true;
        }

        World warpWorld = Universe.get().getWorld(warp.getWorld());
        String worldSearchTerm = warpWorld != null
                ? warpWorld.getName().toLowerCase(Locale.ROOT)
                : warp.getWorld().toString().toLowerCase(Locale.ROOT);
        // Coordinates are rounded by "%.0f", so the query "120" can match a warp at x 119.6.
        // Whether it does depends on the translation template containing {x}.
        String locationDescription = MessageUtils.getTranslated(
                playerRef,
                "essentialsplus.warp.gui.description",
                Map.of(
                        "{world}", warpWorld != null ? warpWorld.getName() : warp.getWorld().toString(),
                        "{x}", String.format(Locale.ROOT, "%.0f", warp.getPosition().x),
                        "{y}", String.format(Locale.ROOT, "%.0f", warp.getPosition().y),
                        "{z}", String.format(Locale.ROOT, "%.0f", warp.getPosition().z)
                )
        ).toLowerCase(Locale.ROOT);

        String searchableText = (worldSearchTerm + " " + locationDescription).trim();
        return searchableText.contains(searchQuery);
    }

    /**
     * Example: " Spawn " becomes "spawn". Every text it is compared with is lower-cased too, so
     * search ignores case.
     */
    @Nonnull
    private String normalizeSearchQuery(@Nonnull String input) {
        return input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Compared case-insensitively, so "spawn" confirms a pending "Spawn".
     */
    private boolean isPendingDeleteCandidate(@Nonnull String warpName) {
        return pendingDeleteWarpName != null && pendingDeleteWarpName.equalsIgnoreCase(warpName);
    }

    /**
     * Holds the payload of a single client event; handleDataEvent treats a non-null field as the
     * kind of event that was sent.
     */
    public static class WarpPageData {
        static final String SEARCH_QUERY = "@SearchQuery";
        static final String WARP_NAME = "WarpName";
        static final String ORDER_UP_WARP_NAME = "OrderUpWarpName";
        static final String ORDER_DOWN_WARP_NAME = "OrderDownWarpName";
        static final String DELETE_WARP_NAME = "DeleteWarpName";
        /**
         * Maps each event key to its field. Fields start as null from the no-argument constructor.
         */
        public static final BuilderCodec<WarpPageData> CODEC = BuilderCodec.builder(WarpPageData.class, WarpPageData::new)
                .append(new KeyedCodec<>(WARP_NAME, Codec.STRING), (data, value) -> data.warpName = value, data -> data.warpName).add()
                .append(new KeyedCodec<>(ORDER_UP_WARP_NAME, Codec.STRING), (data, value) -> data.orderUpWarpName = value, data -> data.orderUpWarpName).add()
                .append(new KeyedCodec<>(ORDER_DOWN_WARP_NAME, Codec.STRING), (data, value) -> data.orderDownWarpName = value, data -> data.orderDownWarpName).add()
                .append(new KeyedCodec<>(DELETE_WARP_NAME, Codec.STRING), (data, value) -> data.deleteWarpName = value, data -> data.deleteWarpName).add()
                .append(new KeyedCodec<>(SEARCH_QUERY, Codec.STRING), (data, value) -> data.searchQuery = value, data -> data.searchQuery).add()
                .build();

        private String warpName;
        private String orderUpWarpName;
        private String orderDownWarpName;
        private String deleteWarpName;
        private String searchQuery;

        public String getWarpName() { return warpName; }
        public String getSearchQuery() { return searchQuery; }
        public String getOrderUpWarpName() { return orderUpWarpName; }
        public String getOrderDownWarpName() { return orderDownWarpName; }
        public String getDeleteWarpName() { return deleteWarpName; }
    }
}
