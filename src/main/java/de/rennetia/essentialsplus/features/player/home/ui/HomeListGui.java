/*
 * Shows a player's homes in an interactive custom UI page where the player can search, teleport,
 * reorder and delete them. build appends the layout, loads the player's homes into homeElements
 * (sorted by name), then updateHomeList renders the rows that pass the search filter, sorted by
 * descending order value and then by name. Client events arrive decoded as HomePageData, and
 * handleDataEvent routes them to teleport, delete, reorder or search handling. The mutating
 * handlers rebuild the rows and push them with sendUpdate. homeElements, searchQuery and
 * pendingDeleteHomeName persist across events for the lifetime of the page.
 */
package de.rennetia.essentialsplus.features.player.home.ui;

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
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.teleportation.back.BackManager;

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
 * One instance exists per open page, and its three mutable fields carry state between build and
 * later data events for that player.
 */
public class HomeListGui extends InteractiveCustomUIPage<HomeListGui.HomePageData> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * The layout must be appended before any selector below is set, because all of them point into
     * this document.
     */
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_home.ui";
    /**
     * The event key constants here hold the same strings as the keys in HomePageData, so the names
     * bound on buttons decode into the matching fields.
     */
    private static final String ACTION_KEY = "Action";
    private static final String ACTION_CLOSE = "close";
    private static final String HOME_NAME_KEY = "HomeName";
    private static final String ORDER_UP_HOME_NAME_KEY = "OrderUpHomeName";
    private static final String ORDER_DOWN_HOME_NAME_KEY = "OrderDownHomeName";
    private static final String DELETE_HOME_NAME_KEY = "DeleteHomeName";
    private static final String SEARCH_INPUT_SELECTOR = "#SearchInput";
    /**
     * Used both to write the current query into the field and, in the ValueChanged binding, as the
     * source the client reads the typed value from.
     */
    private static final String SEARCH_INPUT_VALUE_SELECTOR = SEARCH_INPUT_SELECTOR + ".Value";
    private static final String CLOSE_BUTTON_SELECTOR = "#CloseButton";
    private static final String HOME_TITLE_SELECTOR = "#HomeTitle.Text";
    private static final String EMPTY_STATE_CONTAINER_SELECTOR = "#EmptyStateContainer";
    private static final String EMPTY_STATE_TEXT_SELECTOR = "#EmptyStateText";
    /**
     * Left offset of each row's teleport button; the right offset is 104 when the delete button
     * sits at the row's right edge, or 0 so the button stretches over the hidden delete slot.
     */
    private static final int TELEPORT_BUTTON_LEFT_ANCHOR = 66;
    private static final int TELEPORT_BUTTON_RIGHT_WITH_DELETE_ANCHOR = 104;
    private static final int TELEPORT_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR = 0;
    /**
     * Cache of row elements sorted by lowercase name; only reloadHomeElements refills it, so it
     * goes stale after a delete or reorder until reloaded.
     */
    private final List<HomeElement> homeElements = new ArrayList<>();
    /**
     * Always stored trimmed and lower-cased by normalizeSearchQuery; an empty or blank value shows
     * every home.
     */
    private String searchQuery = "";
    /**
     * Name armed by the first delete click; a second delete click on the same name
     * (case-insensitive) performs the delete, and any other action clears it.
     */
    private String pendingDeleteHomeName = null;

    /**
     * CanDismiss lets the client close the page; the codec turns each incoming event payload into
     * a HomePageData.
     */
    public HomeListGui(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, HomePageData.CODEC);
    }

    /**
     * Runs for the initial render: append layout, refresh the cache from the manager, then fill
     * the rows, in that order so the rows reflect current homes.
     */
    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        commandBuilder.append(PAGE_LAYOUT);
        reloadHomeElements();
        updateHomeList(ref, commandBuilder, eventBuilder, store);
    }

    /**
     * Writes the title and search value, binds the search and close events, then rebuilds the row
     * list from scratch; every caller after build uses fresh builders and sendUpdate to push the
     * result.
     */
    private void updateHomeList(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        commandBuilder.set(HOME_TITLE_SELECTOR, MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.title"));
        commandBuilder.set(SEARCH_INPUT_VALUE_SELECTOR, searchQuery);

        // Each change in the search field sends the field's value under the SearchQuery key, which
        // handleDataEvent compares with the stored query before re-rendering.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                SEARCH_INPUT_SELECTOR,
                EventData.of(HomePageData.SEARCH_QUERY, SEARCH_INPUT_VALUE_SELECTOR),
                false
        );

        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                CLOSE_BUTTON_SELECTOR,
                EventData.of(ACTION_KEY, ACTION_CLOSE),
                false
        );

        // Removes the previous rows so a re-render replaces them instead of appending duplicates.
        commandBuilder.clear("#HomeGroup");

        List<HomeElement> displayedHomeElements = getDisplayedHomeElements();

        // Both counters advance together on each row, so filteredCount ends equal to the number of
        // displayed homes.
        int index = 0;
        int filteredCount = 0;

        // For an empty list this is -1, the loop never runs, and only the empty-state branch below
        // applies.
        int lastIndex = displayedHomeElements.size() - 1;
        // Only an explicit TRUE grants delete; any other result hides the delete button and
        // suppresses its binding.
        boolean canDeleteHomes = PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.delhome") == Boolean.TRUE;

        for (HomeElement element : displayedHomeElements) {
            // Row selectors are positional, so index must track the order rows are added in.
            String selector = "#HomeGroup[" + index + "]";
            boolean isFirstEntry = (index == 0);
            boolean isLastEntry = (index == lastIndex);

            element.addButton(commandBuilder, eventBuilder, selector, playerRef);

            // The armed row swaps its delete label to the confirmation text in yellow so the
            // player sees the second click will delete.
            if (canDeleteHomes && isPendingDeleteCandidate(element.getHome().getName())) {
                commandBuilder.set(selector + " #DeleteLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.delete.confirm"));
                commandBuilder.set(selector + " #DeleteLabel.Style.TextColor", "#ffff55");
            }

            // if player has no permission to delete home, hide the button and modify the buttons anchor
            if (!canDeleteHomes) {
                commandBuilder.set(selector + " #DeleteButton.Visible", false);
                commandBuilder.setObject(
                        selector + " #TeleportButton.Anchor",
                        createTeleportAnchor(false)
                );
            } else {
                commandBuilder.setObject(
                        selector + " #TeleportButton.Anchor",
                        createTeleportAnchor(true)
                );
            }

            // The first row cannot move up, so its button is disabled and greyed, and no up
            // binding is added below; the last row is handled the same way for moving down.
            if (isFirstEntry) {
                commandBuilder.set(selector + " #OrderUpButton.Disabled", true);
                commandBuilder.set(selector + " #OrderUpLabel.Style.TextColor", "#797b7c");
            }

            if (isLastEntry) {
                commandBuilder.set(selector + " #OrderDownButton.Disabled", true);
                commandBuilder.set(selector + " #OrderDownLabel.Style.TextColor", "#797b7c");
            }

            LOGGER.at(Level.FINEST).log("[EssentialsPlus] Adding home to UI: " + element.getHome().getName());

            // Each button binding carries the home's name, which is how handleDataEvent knows
            // which home the click refers to.
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    selector + " #TeleportButton",
                    EventData.of(HOME_NAME_KEY, element.getHome().getName()),
                    false
            );

            if (!isFirstEntry) {
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector + " #OrderUpButton",
                        EventData.of(ORDER_UP_HOME_NAME_KEY, element.getHome().getName()),
                        false
                );
            }

            if (!isLastEntry) {
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector + " #OrderDownButton",
                        EventData.of(ORDER_DOWN_HOME_NAME_KEY, element.getHome().getName()),
                        false
                );
            }


            if (canDeleteHomes) {
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.Activating,
                        selector + " #DeleteButton",
                        EventData.of(DELETE_HOME_NAME_KEY, element.getHome().getName()),
                        false
                );
            }

            index++;
            filteredCount++;
        }

        // With no rows, an inline label group is appended; the text says there are no homes at all
        // when the cache is empty, or otherwise that the current query matched nothing, e.g. query
        // "xyz" gives the no_results message with {query} = xyz.
        if (filteredCount == 0) {
            commandBuilder.appendInline(
                    "#HomeGroup",
                    "Group " + EMPTY_STATE_CONTAINER_SELECTOR + " { LayoutMode: Top; " +
                            "Label #EmptyStateText { " +
                            "Anchor: (Left: 8, Right: 8, Top: 8); " +
                            "Style: (HorizontalAlignment: Center, FontSize: 14, TextColor: #b4c8c9); } }"
            );

            String emptyStateText = homeElements.isEmpty()
                    ? MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.empty")
                    : MessageUtils.getTranslated(
                            playerRef,
                            "essentialsplus.home.gui.no_results",
                            Map.of("{query}", searchQuery)
                    );

            commandBuilder.set(
                    EMPTY_STATE_CONTAINER_SELECTOR + " " + EMPTY_STATE_TEXT_SELECTOR + ".Text",
                    emptyStateText
            );
        }
    }

    /**
     * Fills the row vertically (top and bottom 0) and starts at left 66; the right offset depends
     * on whether the delete button is shown.
     */
    @Nonnull
    private Anchor createTeleportAnchor(boolean withDeleteButton) {
        Anchor anchor = new Anchor();
        anchor.setTop(Value.of(0));
        anchor.setBottom(Value.of(0));
        anchor.setLeft(Value.of(TELEPORT_BUTTON_LEFT_ANCHOR));
        anchor.setRight(Value.of(
                withDeleteButton
                        ? TELEPORT_BUTTON_RIGHT_WITH_DELETE_ANCHOR
                        : TELEPORT_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR
        ));
        return anchor;
    }

    /**
     * Checks the payload's fields in a fixed order: close, teleport, delete, move up, move down,
     * then search.
     */
    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull HomePageData data
    ) {
        // Clears any armed delete before closing so the state does not outlive the page.
        if (ACTION_CLOSE.equals(data.action)) {
            pendingDeleteHomeName = null;
            close();
            return;
        }

        // Teleport request: the home is looked up again by name, and each failed check below sends
        // a translated error and closes the page.
        if (data.homeName != null) {
            pendingDeleteHomeName = null;

            HomesManager homesManager = EssentialsPlus.getHomesManager();
            Home home = homesManager.getHome(playerRef.getUuid(), data.homeName);

            if (home == null) {
                MessageUtils.sendTranslated(
                        playerRef,
                        "essentialsplus.home.error.not_found",
                        Map.of("{home}", data.homeName)
                );
                close();
                return;
            }

            World homeWorld = Universe.get().getWorld(home.getWorld());

            if (homeWorld == null) {
                MessageUtils.sendTranslated(
                        playerRef,
                        "essentialsplus.home.error.world_not_found",
                        Map.of("{home}", data.homeName)
                );
                close();
                return;
            }

            // The current transform supplies the start position for the warmup action; the head
            // rotation is only checked for presence here.
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());

            if (transform == null || headRotation == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_save_teleport_location");
                close();
                return;
            }

            // Copied into a local for use in the success message inside the deferred callback.
            String finalName = data.homeName;
            // The player's current world is needed both for interception and to run the final step
            // on the thread that owns the player's store.
            World currentWorld = Universe.get().getWorld(playerRef.getWorldUuid());

            if (currentWorld == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
                close();
                return;
            }

            // Describes the pending teleport to the interception layer: destination world, home
            // position, the player's current position and the home rotation, each wrapped in a new
            // object.
            TeleportWarmupAction warmupAction = new TeleportWarmupAction(
                    homeWorld,
                    new Vector3d(home.getPosition()),
                    new Vector3d(transform.getPosition()),
                    new Rotation3f(home.getRotation())
            );

            // The callback holds the actual teleport; whether and when it runs is decided by
            // CommandInterceptionManager for the "home" command and HOME teleport type.
            CommandInterceptionManager.executeWithTeleportInterception(
                    playerRef,
                    "home",
                    currentWorld,
                    warmupAction,
                    TeleportManager.TeleportType.HOME,
                    () -> {
                        // A safe destination is computed on the home world's thread, then the
                        // result is handed back to the current world's thread, where the teleport
                        // event is fired and the Teleport component is added to the player's
                        // entity, in that order.
                        homeWorld.execute(() -> {
                            TeleportUtils.createSafeTeleportAsync(
                                    homeWorld,
                                    new Vector3d(home.getPosition()),
                                    new Rotation3f(home.getRotation()),
                                    teleport -> currentWorld.execute(() -> {
                                        EventUtils.executePlayerTeleportEvent(
                                                store,
                                                ref,
                                                playerRef,
                                                teleport,
                                                BackManager.BackLocationType.HOME
                                        );

                                        store.addComponent(ref, Teleport.getComponentType(), teleport);

                                        MessageUtils.sendTranslated(
                                                playerRef,
                                                "essentialsplus.home.success",
                                                Map.of("{home}", finalName)
                                        );
                                    })
                            );
                        });
                    }
            );

            // The page closes as soon as the teleport is handed off, without waiting for the
            // callback.
            close();
        }

        if (data.deleteHomeName != null) {
            handleDeleteAction(ref, store, data.deleteHomeName);
            return;
        }

        // A delta of 1 moves the home one row up and -1 one row down; both clear an armed delete
        // first.
        if (data.orderUpHomeName != null) {
            pendingDeleteHomeName = null;
            adjustHomeOrder(ref, store, data.orderUpHomeName, 1);
            return;
        }

        if (data.orderDownHomeName != null) {
            pendingDeleteHomeName = null;
            adjustHomeOrder(ref, store, data.orderDownHomeName, -1);
            return;
        }

        // The query is normalized before comparison, so events that only change case or
        // surrounding spaces cause no re-render.
        if (data.searchQuery != null) {
            String normalizedQuery = normalizeSearchQuery(data.searchQuery);

            if (Objects.equals(searchQuery, normalizedQuery)) {
                return;
            }

            searchQuery = normalizedQuery;
            pendingDeleteHomeName = null;

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();

            updateHomeList(ref, commandBuilder, eventBuilder, store);
            sendUpdate(commandBuilder, eventBuilder, false);
        }
    }

    /**
     * Two-step delete: the first click on a home arms it and re-renders to show the confirmation
     * label; a second click on the same home performs the delete.
     */
    private void handleDeleteAction(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String homeName) {
        // Permission is checked again when the event arrives, and a missing permission only sends
        // an error, leaving the armed name unchanged.
        if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.delhome") != Boolean.TRUE) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_permission");
            return;
        }

        // Names are trimmed; a blank name is ignored without changing the armed state.
        String normalizedHomeName = homeName == null ? "" : homeName.trim();

        if (normalizedHomeName.isEmpty()) {
            return;
        }

        // Clicking delete on a different home than the armed one re-arms for the newly clicked
        // home instead of deleting.
        if (!isPendingDeleteCandidate(normalizedHomeName)) {
            pendingDeleteHomeName = normalizedHomeName;

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();

            updateHomeList(ref, commandBuilder, eventBuilder, store);
            sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }

        // Disarmed before the delete runs, so the next click on any delete button starts a new
        // confirmation.
        pendingDeleteHomeName = null;

        World currentWorld = Universe.get().getWorld(playerRef.getWorldUuid());

        if (currentWorld == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.world_data_not_found");
            return;
        }

        // The removal, its message and the refresh run in a callback passed to
        // CommandInterceptionManager under the "delhome" command name.
        CommandInterceptionManager.executeWithInterception(
                playerRef,
                "delhome",
                currentWorld,
                () -> {
                    HomesManager homesManager = EssentialsPlus.getHomesManager();
                    // Removal is given the plugin's data directory; the result decides between the
                    // success and not-found messages.
                    boolean removed = homesManager.removeHome(
                            playerRef.getUuid(),
                            normalizedHomeName,
                            EssentialsPlus.getPlugin().getDataDirectory().toFile()
                    );

                    if (removed) {
                        MessageUtils.sendTranslated(
                                playerRef,
                                "essentialsplus.delhome.success",
                                Map.of("{home}", normalizedHomeName)
                        );
                    } else {
                        MessageUtils.sendTranslated(
                                playerRef,
                                "essentialsplus.delhome.error.not_found",
                                Map.of("{home}", normalizedHomeName)
                        );
                    }

                    // The cache still holds the removed home until reloaded, so the refresh must
                    // come after removal and before rendering.
                    reloadHomeElements();

                    UICommandBuilder refreshCommandBuilder = new UICommandBuilder();
                    UIEventBuilder refreshEventBuilder = new UIEventBuilder();

                    updateHomeList(ref, refreshCommandBuilder, refreshEventBuilder, store);
                    sendUpdate(refreshCommandBuilder, refreshEventBuilder, false);
                }
        );
    }

    /**
     * Rebuilds the player's full home order, swaps the target with its neighbour, renumbers, saves
     * asynchronously and re-renders; example: A(5), B(5), C(1) sort to A, B, C and renumber to 2,
     * 1, 0; moving C up swaps it with B, giving A=2, C=1, B=0.
     */
    private void adjustHomeOrder(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull String homeName,
            int delta
    ) {
        String normalizedHomeName = homeName.trim();

        if (normalizedHomeName.isEmpty()) {
            return;
        }

        HomesManager homesManager = EssentialsPlus.getHomesManager();
        // Copied into a new list so sorting and swapping do not reorder the list the manager
        // returned.
        List<Home> playerHomes = new ArrayList<>(homesManager.getHomesByPlayer(playerRef.getUuid()));

        if (playerHomes.isEmpty()) {
            return;
        }

        // Same ordering as getDisplayedHomeElements: highest order first, ties broken by lowercase
        // name.
        playerHomes.sort(
                Comparator.comparingInt(Home::getOrder)
                        .reversed()
                        .thenComparing(home -> home.getName().toLowerCase(Locale.ROOT))
        );

        normalizeOrders(playerHomes);

        int targetIndex = -1;

        for (int i = 0; i < playerHomes.size(); i++) {
            // Matched case-insensitively, so "Base" finds a home named "base".
            if (playerHomes.get(i).getName().equalsIgnoreCase(normalizedHomeName)) {
                targetIndex = i;
                break;
            }
        }

        // An unknown name sends a not-found message and nothing is saved.
        if (targetIndex == -1) {
            MessageUtils.sendTranslated(
                    playerRef,
                    "essentialsplus.home.error.not_found",
                    Map.of("{home}", normalizedHomeName)
            );
            reloadHomeElements();
        } else {
            // a positive delta moves the home towards the front of the list
            int targetSwapIndex = delta > 0 ? targetIndex - 1 : targetIndex + 1;

            // At either end the neighbour is out of range and no swap happens, but orders are
            // still renumbered and saved.
            if (targetSwapIndex >= 0 && targetSwapIndex < playerHomes.size()) {
                Collections.swap(playerHomes, targetIndex, targetSwapIndex);
            }

            normalizeOrders(playerHomes);

            // The new orders are set on the Home objects above and the manager is asked to save
            // them asynchronously to the plugin's data directory.
            homesManager.saveAsync(
                    EssentialsPlus.getPlugin().getDataDirectory().toFile()
            );
        }

        reloadHomeElements();

        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();

        updateHomeList(ref, commandBuilder, eventBuilder, store);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Assigns size-1 down to 0 along the list, so the first entry gets the highest order; three
     * homes become 2, 1, 0, which sort back into the same positions.
     */
    private void normalizeOrders(@Nonnull List<Home> homes) {
        int order = homes.size();

        for (Home home : homes) {
            home.setOrder(--order);
        }
    }

    /**
     * Replaces the cache with one HomeElement per current home, in lowercase-name order; display
     * order is applied later by getDisplayedHomeElements.
     */
    private void reloadHomeElements() {
        HomesManager homesManager = EssentialsPlus.getHomesManager();
        List<Home> homes = homesManager.getHomesByPlayer(playerRef.getUuid());

        homeElements.clear();

        homes.stream()
                .sorted(Comparator.comparing(home -> home.getName().toLowerCase(Locale.ROOT)))
                .map(HomeElement::new)
                .forEach(homeElements::add);
    }

    /**
     * Filters the cache by the search query and sorts by descending order, then lowercase name;
     * the stream's list is unmodifiable, so a mutable copy is returned.
     */
    @Nonnull
    private List<HomeElement> getDisplayedHomeElements() {
        List<HomeElement> displayedHomes = homeElements.stream()
                .filter(element -> matchesSearchQuery(element.getHome()))
                .sorted(
                        Comparator.comparingInt((HomeElement element) -> element.getHome().getOrder()).reversed()
                                .thenComparing(element -> element.getHome().getName().toLowerCase(Locale.ROOT))
                )
                .toList();

        return new ArrayList<>(displayedHomes);
    }

    /**
     * A blank query matches everything; otherwise the lowercase name is checked first, then the
     * world name and the translated description.
     */
    private boolean matchesSearchQuery(@Nonnull Home home) {
        if (searchQuery.isBlank()) {
            return true;
        }

        String normalizedHomeName = home.getName().toLowerCase(Locale.ROOT);

        if (normalizedHomeName.contains(searchQuery)) {
            return true;
        }

        // When the world is not loaded, the home's stored world identifier as text is searched
        // instead of its name.
        World homeWorld = Universe.get().getWorld(home.getWorld());
        String worldSearchTerm = homeWorld != null
                ? homeWorld.getName().toLowerCase(Locale.ROOT)
                : home.getWorld().toString().toLowerCase(Locale.ROOT);

        // The description is built with coordinates formatted to whole numbers, e.g. x = 12.6
        // becomes "13", so a query like "13" can match a home's coordinates.
        String description = MessageUtils.getTranslated(
                playerRef,
                "essentialsplus.home.gui.description",
                Map.of(
                        "{world}", homeWorld != null ? homeWorld.getName() : home.getWorld().toString(),
                        "{x}", String.format(Locale.ROOT, "%.0f", home.getPosition().x),
                        "{y}", String.format(Locale.ROOT, "%.0f", home.getPosition().y),
                        "{z}", String.format(Locale.ROOT, "%.0f", home.getPosition().z)
                )
        ).toLowerCase(Locale.ROOT);

        // The query is already lower-case, so lower-casing both parts here keeps the substring
        // match case-insensitive.
        String searchableText = (worldSearchTerm + " " + description).trim();
        return searchableText.contains(searchQuery);
    }

    @Nonnull
    private String normalizeSearchQuery(@Nonnull String input) {
        // For example "  Base " becomes "base", the form searchQuery is stored and compared in.
        return input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive; with nothing armed this is always false.
     */
    private boolean isPendingDeleteCandidate(@Nonnull String homeName) {
        return pendingDeleteHomeName != null && pendingDeleteHomeName.equalsIgnoreCase(homeName);
    }

    /**
     * Event payload decoded from the client; each event sets one or more keys and the rest stay
     * null, which is what handleDataEvent tests for.
     */
    public static class HomePageData {
        static final String SEARCH_QUERY = "@SearchQuery";
        static final String ACTION = "Action";
        static final String HOME_NAME = "HomeName";
        static final String ORDER_UP_HOME_NAME = "OrderUpHomeName";
        static final String ORDER_DOWN_HOME_NAME = "OrderDownHomeName";
        static final String DELETE_HOME_NAME = "DeleteHomeName";

        /**
         * Each entry binds a string key to one field through a setter and getter; SEARCH_QUERY
         * must equal the key used in the search field's event binding for the typed value to
         * arrive.
         */
        public static final BuilderCodec<HomePageData> CODEC = BuilderCodec.builder(
                HomePageData.class,
                HomePageData::new
        ).append(
                new KeyedCodec<>(ACTION, Codec.STRING),
                (data, value) -> data.action = value,
                data -> data.action
        ).add().append(
                new KeyedCodec<>(HOME_NAME, Codec.STRING),
                (data, value) -> data.homeName = value,
                data -> data.homeName
        ).add().append(
                new KeyedCodec<>(ORDER_UP_HOME_NAME, Codec.STRING),
                (data, value) -> data.orderUpHomeName = value,
                data -> data.orderUpHomeName
        ).add().append(
                new KeyedCodec<>(ORDER_DOWN_HOME_NAME, Codec.STRING),
                (data, value) -> data.orderDownHomeName = value,
                data -> data.orderDownHomeName
        ).add().append(
                new KeyedCodec<>(DELETE_HOME_NAME, Codec.STRING),
                (data, value) -> data.deleteHomeName = value,
                data -> data.deleteHomeName
        ).add().append(
                new KeyedCodec<>(SEARCH_QUERY, Codec.STRING),
                (data, value) -> data.searchQuery = value,
                data -> data.searchQuery
        ).add().build();

        /**
         * All six fields stay null unless their key is present in the incoming event.
         */
        private String action;
        private String homeName;
        private String orderUpHomeName;
        private String orderDownHomeName;
        private String deleteHomeName;
        private String searchQuery;

        public String getAction() {
            return action;
        }

        public String getHomeName() {
            return homeName;
        }

        public String getSearchQuery() {
            return searchQuery;
        }

        public String getDeleteHomeName() {
            return deleteHomeName;
        }

        public String getOrderUpHomeName() {
            return orderUpHomeName;
        }

        public String getOrderDownHomeName() {
            return orderDownHomeName;
        }
    }
}
