/*
 * Shows a dismissable kit page where a player can search kits, claim one and, with the delete
 * permission, delete one after confirming it with a second click. build loads the layout, fills
 * kitElements from the kits manager and renders the rows through updateKitList. Client events
 * arrive decoded as KitPageData, and handleDataEvent sends each one to the delete, claim or search
 * path. The search text and the kit awaiting delete confirmation live in fields, so every later
 * re-render through updateKitList and sendUpdate reflects them, and a claim closes the page.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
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
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;
import de.rennetia.essentialsplus.features.server.kits.kit.KitsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class KitListGui
        extends InteractiveCustomUIPage<KitListGui.KitPageData> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_kit.ui";
    private static final String KIT_NAME_KEY = "KitName";
    private static final String DELETE_KIT_NAME_KEY = "DeleteKitName";
    private static final String SEARCH_INPUT_SELECTOR = "#SearchInput";
    private static final String SEARCH_INPUT_VALUE_SELECTOR = "#SearchInput.Value";
    private static final String EMPTY_STATE_CONTAINER_SELECTOR = "#EmptyStateContainer";
    private static final String EMPTY_STATE_TEXT_SELECTOR = "#EmptyStateText";
    private static final String PERMISSION_DELETE_KIT = "essentialsplus.kitdelete";
    private static final int CLAIM_BUTTON_LEFT_ANCHOR = 0;
    private static final int CLAIM_BUTTON_RIGHT_WITH_DELETE_ANCHOR = 104;
    private static final int CLAIM_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR = 0;
    /**
     * Kit rows sorted by lower-cased name; rebuilt by reloadKitElements on build and after a
     * delete, while filtering and ordering happen only in getDisplayedKitElements.
     */
    private final List<KitElement> kitElements = new ArrayList<>();
    /**
     * Stored already trimmed and lower-cased by normalizeSearchQuery, so the filter can compare it
     * directly against lower-cased kit names.
     */
    private String searchQuery = "";
    /**
     * Name of the kit whose delete button was clicked once; null when no deletion awaits
     * confirmation. A claim or a changed search query clears it.
     */
    private String pendingDeleteKitName = null;

    public KitListGui(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event payload into a KitPageData before handleDataEvent
        // receives it.
        super(playerRef, CustomPageLifetime.CanDismiss, KitPageData.CODEC);
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The layout must be appended before updateKitList addresses #KitGroup and #SearchInput
        // inside it.
        commandBuilder.append(PAGE_LAYOUT);
        this.reloadKitElements();
        this.updateKitList(ref, commandBuilder, eventBuilder, store);
    }

    private void updateKitList(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // Writes the stored query back into the input so a re-render keeps the text the player
        // typed.
        commandBuilder.set(SEARCH_INPUT_VALUE_SELECTOR, this.searchQuery);
        // Each change of the input sends the input's value under the @SearchQuery key, which the
        // codec reads into KitPageData.searchQuery.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, SEARCH_INPUT_SELECTOR, EventData.of("@SearchQuery", SEARCH_INPUT_VALUE_SELECTOR), false);
        // Rows are rebuilt from scratch on every render, so indices in the #KitGroup[i] selectors
        // always start at 0.
        commandBuilder.clear("#KitGroup");
        List<KitElement> displayedKitElements = this.getDisplayedKitElements();
        boolean canDeleteKits = this.hasPermission(PERMISSION_DELETE_KIT);
        int i = 0;
        int filteredCount = 0;
        for(KitElement element : displayedKitElements) {
            String selector = "#KitGroup[" + i + "]";
            boolean hasKitPermission = this.hasKitPermission(element.getKit());
            // A kit is claimable only with access and no block from KitService right now; both
            // conditions gate the claim event binding further down.
            boolean canClaimKit = hasKitPermission && KitService.canClaimKitNow(element.getKit(), this.playerRef.getUuid(), false);
            element.addButton(commandBuilder, eventBuilder, selector, this.playerRef);
            // Only the kit awaiting confirmation gets the yellow confirm label; every other row
            // keeps the layout's normal delete label.
            if (canDeleteKits && this.isPendingDeleteCandidate(element.getKit().getName())) {
                commandBuilder.set(selector + " #DeleteLabel.Text", MessageUtils.getTranslated(this.playerRef, "essentialsplus.kit.gui.delete.confirm"));
                commandBuilder.set(selector + " #DeleteLabel.Style.TextColor", "#ffff55");
            }
            if (!canDeleteKits) {
                commandBuilder.set(selector + " #DeleteButton.Visible", false);
            }

            // The claim button's right anchor is 104 when the delete button is shown, leaving room
            // for it, and 0 otherwise, so it spans the full row.
            commandBuilder.setObject(selector + " #ClaimButton.Anchor", this.createClaimAnchor(canDeleteKits));
            if (!canClaimKit) {
                commandBuilder.set(selector + " #ClaimButton.Disabled", true);
            }
            LOGGER.at(Level.FINEST).log("[EssentialsPlus] Adding kit to UI: " + element.getKit().getName());
            // A disabled claim button also gets no Activating binding, so it sends no KitName
            // event.
            if (canClaimKit) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #ClaimButton", EventData.of("KitName", element.getKit().getName()), false);
            }
            // The delete binding exists only with the delete permission; handleDeleteAction still
            // checks the permission again when the event arrives.
            if (canDeleteKits) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #DeleteButton", EventData.of("DeleteKitName", element.getKit().getName()), false);
            }

            ++i;
            ++filteredCount;
        }

        // Both counters rise together, so this is true exactly when the filtered list is empty.
        if (filteredCount == 0) {
            commandBuilder.appendInline("#KitGroup", "Group #EmptyStateContainer { LayoutMode: Top; Label #EmptyStateText { Anchor: (Left: 8, Right: 8, Top: 8); Style: (HorizontalAlignment: Center, FontSize: 14, TextColor: #b4c8c9); } }");
            // The general empty message appears only when no kits exist at all; otherwise the
            // no-results message names the current query, even when permission hiding removed
            // every kit.
            String emptyStateText = this.kitElements.isEmpty()
                    ? MessageUtils.getTranslated(this.playerRef, "essentialsplus.kit.gui.empty")
                    : MessageUtils.getTranslated(this.playerRef, "essentialsplus.kit.gui.no_results", Map.of("{query}", this.searchQuery));
            commandBuilder.set("#EmptyStateContainer #EmptyStateText.Text", emptyStateText);
        }

    }

    @Nonnull
    private Anchor createClaimAnchor(boolean withDeleteButton) {
        Anchor anchor = new Anchor();
        anchor.setTop(Value.of(0));
        anchor.setBottom(Value.of(0));
        anchor.setLeft(Value.of(0));
        anchor.setRight(Value.of(withDeleteButton ? CLAIM_BUTTON_RIGHT_WITH_DELETE_ANCHOR : CLAIM_BUTTON_RIGHT_WITHOUT_DELETE_ANCHOR));
        return anchor;
    }

    private boolean hasPermission(@Nonnull String permission) {
        return PermissionsModule.get().hasPermission(this.playerRef.getUuid(), permission) == true;
    }

    private boolean hasKitPermission(@Nonnull Kit kit) {
        return KitService.hasAccessToKit(this.playerRef.getUuid(), kit.getName());
    }

    /**
     * Defaults to hiding kits the player cannot access when the config manager or its kits section
     * is missing.
     */
    private boolean shouldHideKitsWithoutPermission() {
        ConfigManager configManager = EssentialsPlus.getConfigManager();
        if (configManager == null || configManager.getKits() == null) {
            return true;
        }

        return configManager.getKits().isHideKitsWithoutPermission();
    }

    private void reloadKitElements() {
        KitsManager kitsManager = EssentialsPlus.getKitsManager();
        List<Kit> kits = kitsManager.getKits();

        this.kitElements.clear();
        kits.stream()
                .sorted(Comparator.comparing(kit -> kit.getName().toLowerCase(Locale.ROOT)))
                .map(KitElement::new)
                .forEach(this.kitElements::add);
    }

    @Nonnull
    private List<KitElement> getDisplayedKitElements() {
        // Permission filter first: a kit is kept if hiding is off or the player has access. Then a
        // substring match on the lower-cased name; a blank query keeps everything, so "  Star "
        // typed becomes "star" and matches "StarterKit".
        List<KitElement> displayedKits = this.kitElements.stream()
                .filter(element -> !this.shouldHideKitsWithoutPermission() || this.hasKitPermission(element.getKit()))
                .filter(element -> {
                    if (this.searchQuery.isBlank()) {
                        return true;
                    }

                    return element.getKit().getName().toLowerCase(Locale.ROOT).contains(this.searchQuery);
                })
                .sorted(Comparator
                        .comparingInt((KitElement element) -> getKitDisplayPriority(element.getKit()))
                        .thenComparingLong(element -> getKitWaitingSortValue(element.getKit()))
                        .thenComparing(element -> element.getKit().getName().toLowerCase(Locale.ROOT)))
                .toList();

        return new ArrayList<>(displayedKits);
    }

    /**
     * 0 means claimable now, 1 means accessible but currently blocked, and 2 means no access, so
     * lower values sort first.
     */
    private int getKitDisplayPriority(@Nonnull Kit kit) {
        if (!this.hasKitPermission(kit)) {
            return 2;
        }
        if (!KitService.canClaimKitNow(kit, this.playerRef.getUuid(), false)) {
            return 1;
        }
        return 0;
    }

    /**
     * Orders blocked kits within the same priority: a remaining cooldown sorts by its size, a
     * one-time kit already used sorts after any cooldown, and an inaccessible kit sorts last.
     */
    private long getKitWaitingSortValue(@Nonnull Kit kit) {
        if (!this.hasKitPermission(kit)) {
            return Long.MAX_VALUE;
        }
        if (KitService.isOneTimeClaimBlocked(kit, this.playerRef.getUuid(), false)) {
            return Long.MAX_VALUE - 1;
        }
        long remainingCooldown = KitService.getCooldown(kit, this.playerRef.getUuid(), false);
        if (remainingCooldown > 0L) {
            return remainingCooldown;
        }
        return 0L;
    }

    private String normalizeSearchQuery(@Nonnull String input) {
        return input.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isPendingDeleteCandidate(@Nonnull String kitName) {
        return this.pendingDeleteKitName != null && this.pendingDeleteKitName.equalsIgnoreCase(kitName);
    }

    /**
     * The permission is checked here again because the event can arrive regardless of what the
     * page displayed.
     */
    private void handleDeleteAction(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String kitName) {
        if (!this.hasPermission(PERMISSION_DELETE_KIT)) {
            MessageUtils.sendTranslated(this.playerRef, "essentialsplus.error.no_permission");
            return;
        }

        // Kit names are trimmed before use, so " Tools " and "Tools" confirm the same pending
        // deletion; an empty name is ignored silently.
        String normalizedKitName = kitName == null ? "" : kitName.trim();
        if (normalizedKitName.isEmpty()) {
            return;
        }

        // The first click only marks the kit for deletion; a second click on the same kit deletes it.
        if (!this.isPendingDeleteCandidate(normalizedKitName)) {
            this.pendingDeleteKitName = normalizedKitName;
            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            // Re-rendering with the pending name set turns that row's label into the confirmation
            // text.
            this.updateKitList(ref, commandBuilder, eventBuilder, store);
            this.sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }

        // Cleared before the world lookup, so a failed lookup also requires two new clicks to
        // retry.
        this.pendingDeleteKitName = null;

        World currentWorld = Universe.get().getWorld(this.playerRef.getWorldUuid());
        if (currentWorld == null) {
            MessageUtils.sendTranslated(this.playerRef, "essentialsplus.error.world_data_not_found");
            return;
        }

        // Removal, the result message and the refresh all run inside the callback passed to the
        // interception manager under the "kitdelete" command name.
        CommandInterceptionManager.executeWithInterception(playerRef, "kitdelete", currentWorld, () -> {
            KitsManager kitsManager = EssentialsPlus.getKitsManager();
            boolean removed = kitsManager.removeKit(normalizedKitName);
            if (removed) {
                MessageUtils.sendTranslated(this.playerRef, "essentialsplus.kitdelete.success", Map.of("{kit}", normalizedKitName));
            } else {
                MessageUtils.sendTranslated(this.playerRef, "essentialsplus.kitdelete.error.not_found", Map.of("{kit}", normalizedKitName));
            }

            // The cached rows must be reloaded from the manager before re-rendering, or the
            // deleted kit would still be listed.
            this.reloadKitElements();

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            this.updateKitList(ref, commandBuilder, eventBuilder, store);
            this.sendUpdate(commandBuilder, eventBuilder, false);
        });
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull KitPageData data) {
        // A delete event is handled first and ends processing of this payload.
        if (data.deleteKitName != null) {
            this.handleDeleteAction(ref, store, data.deleteKitName);
            return;
        }

        Player player = store.getComponent(ref, Player.getComponentType());
        if (data.kit != null) {
            // Claiming a kit abandons any pending delete confirmation.
            this.pendingDeleteKitName = null;
            Kit kit = EssentialsPlus.getKitsManager().getKit(data.kit);
            // A kit removed since the page was rendered is reported with the not-found message and
            // the page closes.
            if (kit == null) {
                MessageUtils.sendTranslated(this.playerRef, "essentialsplus.kitdelete.error.not_found", Map.of("{kit}", data.kit));
                this.close();
                return;
            }

            KitService.KitGiveResponse response = KitService.giveKit(player, this.playerRef, store, ref, kit.getName());
            if (response.getResult() == KitService.KitGiveResult.SUCCESS) {
                MessageUtils.sendTranslated(this.playerRef, response.getTranslationKey(), Map.of("{kit}", response.getParameter()));
            } else if (response.getParameter() != null) {
                // The response parameter fills {time} for an active cooldown and {kit} for every
                // other result.
                String paramKey = response.getResult() == KitService.KitGiveResult.KIT_NOT_FOUND ? "{kit}" :
                        response.getResult() == KitService.KitGiveResult.COOLDOWN_ACTIVE ? "{time}" : "{kit}";
                MessageUtils.sendTranslated(this.playerRef, response.getTranslationKey(), Map.of(paramKey, response.getParameter()));
            } else {
                MessageUtils.sendTranslated(this.playerRef, response.getTranslationKey());
            }

            this.close();
        }

        if (data.searchQuery != null) {
            String normalizedQuery = this.normalizeSearchQuery(data.searchQuery);
            // An unchanged normalized query skips the rebuild, for example when only the letter
            // case or surrounding spaces changed.
            if (Objects.equals(this.searchQuery, normalizedQuery)) {
                return;
            }

            this.searchQuery = normalizedQuery;
            // A new search clears the pending delete, so a confirmation never carries over to a
            // different filtered list.
            this.pendingDeleteKitName = null;

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            this.updateKitList(ref, commandBuilder, eventBuilder, store);
            this.sendUpdate(commandBuilder, eventBuilder, false);
        }

    }

    /**
     * Payload of one client event. Each binding in updateKitList sends a single key, so usually
     * one field is set and the others stay null, which handleDataEvent uses to tell the event
     * types apart.
     */
    public static class KitPageData {
        static final String SEARCH_QUERY = "@SearchQuery";
        static final String KIT_NAME = "KitName";
        static final String DELETE_KIT_NAME = "DeleteKitName";
        public static final BuilderCodec<KitPageData> CODEC = BuilderCodec.builder(KitPageData.class, KitPageData::new).append(new KeyedCodec<>("KitName", Codec.STRING), (o, s) -> o.kit = s, o -> o.kit).add().append(new KeyedCodec<>("DeleteKitName", Codec.STRING), (o, s) -> o.deleteKitName = s, o -> o.deleteKitName).add().append(new KeyedCodec<>("@SearchQuery", Codec.STRING), (o, s) -> o.searchQuery = s, o -> o.searchQuery).add().build();
        private String kit;
        private String deleteKitName;
        private String searchQuery;

        public String getKit() {
            return this.kit;
        }

        public String getSearchQuery() {
            return this.searchQuery;
        }

        public String getDeleteKitName() {
            return this.deleteKitName;
        }
    }
}
