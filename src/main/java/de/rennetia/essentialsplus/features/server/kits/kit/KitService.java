package de.rennetia.essentialsplus.features.server.kits.kit;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.CommandsUtils;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Central service for kit management operations.
 *
 * Handles:
 * - Common kit validation and permission checking
 * - Inventory space verification and checking
 * - Item distribution logic
 * - Cooldown and claim management
 */
public class KitService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String KIT_PERMISSION_PREFIX = "essentialsplus.kit.";
    private static final String KIT_PERMISSION_WILDCARD = "essentialsplus.kit.*";

    /**
     * Attempts to give a kit to a player.
     * Performs all necessary validation and handles item distribution.
     *
     * @param player The player receiving the kit
     * @param playerRef The player reference
     * @param store The entity store
     * @param ref The entity reference
     * @param kitName The name of the kit to give
     * @param bypassCooldown When true, ignores kit cooldown checks
     * @param bypassPermission When true, ignores kit permission requirements
     * @return KitGiveResponse containing the result and any relevant data
     */
    public static KitGiveResponse giveKit(Player player, PlayerRef playerRef,
                                            Store<EntityStore> store, Ref<EntityStore> ref,
                                            String kitName, boolean bypassCooldown, boolean bypassPermission) {
        // Get kit from manager
        KitsManager kitsManager = EssentialsPlus.getKitsManager();
        Kit kit = kitsManager.getKit(kitName);

        if (kit == null) {
            return new KitGiveResponse(KitGiveResult.KIT_NOT_FOUND, "essentialsplus.kit.error.not_found", kitName);
        }

        // Check if player has permission for this kit
        if (!bypassPermission && !hasAccessToKit(playerRef.getUuid(), kitName)) {
            return new KitGiveResponse(KitGiveResult.NO_PERMISSION, "essentialsplus.kit.error.no_permission", kitName);
        }

        // Check if kit can be claimed
        UUID playerUuid = playerRef.getUuid();
        // The one-time check must come before the cooldown check, because getCooldown always
        // returns 0 for one-time kits and would let a claimed one-time kit through.
        if (isOneTimeClaimBlocked(kit, playerUuid, bypassCooldown)) {
            return new KitGiveResponse(KitGiveResult.ALREADY_CLAIMED, "essentialsplus.kit.error.onetime_claimed", kitName);
        }

        if (getCooldown(kit, playerUuid, bypassCooldown) > 0) {
            // Only reached when getCooldown returned a positive value, so no bypass applies and
            // this is the same remaining time.
            long remainingMs = kit.getRemainingCooldown(playerUuid);
            String timeFormatted = TimeUtil.formatTime(remainingMs);
            return new KitGiveResponse(KitGiveResult.COOLDOWN_ACTIVE, "essentialsplus.kit.error.cooldown", timeFormatted);
        }

        // Make sure the player component is present
        if (player == null) {
            // The player null check comes after the claim checks, so a missing player still gets
            // claim or cooldown responses first.
            return new KitGiveResponse(KitGiveResult.PLAYER_ERROR, "essentialsplus.error.player_data_not_found");
        }

        // Check available inventory space
        if (!hasEnoughInventorySpace(store, ref, kit)) {
            return new KitGiveResponse(KitGiveResult.INVENTORY_FULL, "essentialsplus.kit.error.inventory_full");
        }

        // Get player's inventory components
        InventoryComponent.Armor armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Utility utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());

        // Add items only if slot is empty, collect remaining items
        List<ItemStack> additionalItems = new ArrayList<>();

        // Equip armor: respects existing items, shifts overflow to storage
        if (armorComp != null) {
            // Each container's leftovers collect into one list, because they all end up in
            // storage.
            additionalItems.addAll(addItemsIfSlotIsEmpty(armorComp.getInventory(), kit.getArmor()));
        }

        // Hotbar items: respect existing items, overflow to storage
        if (hotbarComp != null) {
            additionalItems.addAll(addItemsIfSlotIsEmpty(hotbarComp.getInventory(), kit.getHotbar()));
        }

        // Storage items: respect existing items, overflow to storage
        if (storageComp != null) {
            additionalItems.addAll(addItemsIfSlotIsEmpty(storageComp.getInventory(), kit.getStorage()));
        }

        // Utility items: respect existing items, overflow to storage
        if (utilityComp != null) {
            additionalItems.addAll(addItemsIfSlotIsEmpty(utilityComp.getInventory(), kit.getUtility()));
        }

        // Add overflow items to storage if there are any
        if (storageComp != null && !additionalItems.isEmpty()) {
            // This runs after the kit's own storage items are placed, which matches the space
            // check subtracting those slots before comparing against overflow.
            storageComp.getInventory().addItemStacks(additionalItems);
        }

        // Mark kit as claimed and save
        kit.markAsClaimed(playerUuid);
        kitsManager.saveKit(kit);

        // Server commands run before player commands. A kit command that re-issues this same kit
        // is skipped.
        executeKitRunAsCommands(kit, playerRef);

        return new KitGiveResponse(KitGiveResult.SUCCESS, "essentialsplus.kit.success", kitName);
    }

    /**
     * Returns the remaining cooldown for a kit in milliseconds.
     * Returns 0 if the kit is not on cooldown or if cooldown should be bypassed.
     *
     * @param kit The kit to check
     * @param playerUuid The player's UUID
     * @param bypassCooldown If true, always returns 0
     * @return Remaining cooldown in milliseconds, or 0 if no cooldown applies
     */
    public static long getCooldown(Kit kit, UUID playerUuid, boolean bypassCooldown) {
        if (kit == null || kit.isOneTimeOnly()) {
            return 0; // One-time kits don't have cooldown
        }

        // The bypass flag, a claimable kit or a bypass permission skip the cooldown
        if (bypassCooldown || kit.canClaim(playerUuid) || hasBypassCooldownPermission(playerUuid, kit.getName())) {
            return 0;
        }

        return kit.getRemainingCooldown(playerUuid);
    }

    /**
     * Checks if the player can claim this kit right now.
     * Does not validate permission, inventory space, or other checks.
     *
     * @param kit The kit to check
     * @param playerUuid The player's UUID
     * @param bypassCooldown If true, bypasses cooldown check
     * @return true if the player can claim the kit immediately, false otherwise
     */
    public static boolean canClaimKitNow(Kit kit, UUID playerUuid, boolean bypassCooldown) {
        // Permission, inventory space and the player component are not checked here, only claim
        // state and cooldown.
        if (kit == null || playerUuid == null) {
            return false;
        }

        if (isOneTimeClaimBlocked(kit, playerUuid, bypassCooldown)) {
            return false;
        }

        long cooldown = getCooldown(kit, playerUuid, bypassCooldown);
        return cooldown <= 0;
    }

    public static boolean isOneTimeClaimBlocked(Kit kit, UUID playerUuid, boolean bypassCooldown) {
        if (kit == null || playerUuid == null || !kit.isOneTimeOnly()) {
            return false;
        }

        if (!kit.hasClaimed(playerUuid)) {
            return false;
        }

        if (bypassCooldown) {
            return false;
        }

        // A claimed one-time kit can still be reclaimed with the bypass flag or a bypass
        // permission.
        return !hasBypassCooldownPermission(playerUuid, kit.getName());
    }

    private static boolean hasBypassCooldownPermission(UUID playerUuid, String kitName) {
        // The name is lowercased but not trimmed, unlike hasAccessToKit. A null name only leaves
        // the wildcard permission able to match.
        String normalizedKitName = kitName == null ? "" : kitName.toLowerCase(Locale.ROOT);
        return PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.kitbypas." + normalizedKitName)
                || PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.kitbypas.*");
    }

    public static boolean hasAccessToKit(UUID playerUuid, String kitName) {
        // A null UUID or a null or blank name never has access.
        if (playerUuid == null || kitName == null || kitName.trim().isEmpty()) {
            return false;
        }
        // For example, " Starter " becomes "essentialsplus.kit.starter". The wildcard grants every
        // kit.
        String normalizedKitName = kitName.trim().toLowerCase(Locale.ROOT);
        String kitPermission = KIT_PERMISSION_PREFIX + normalizedKitName;

        return PermissionsModule.get().hasPermission(playerUuid, kitPermission)
                || PermissionsModule.get().hasPermission(playerUuid, KIT_PERMISSION_WILDCARD);
    }

    /**
     * Attempts to give a kit to a player (without permission bypass).
     *
     * @param player The player receiving the kit
     * @param playerRef The player reference
     * @param store The entity store
     * @param ref The entity reference
     * @param kitName The name of the kit to give
     * @param bypassCooldown When true, ignores kit cooldown checks
     * @return KitGiveResponse containing the result and any relevant data
     */
    public static KitGiveResponse giveKit(Player player, PlayerRef playerRef,
                                            Store<EntityStore> store, Ref<EntityStore> ref,
                                            String kitName, boolean bypassCooldown) {
        // Permission is always enforced through this overload.
        return giveKit(player, playerRef, store, ref, kitName, bypassCooldown, false);
    }

    /**
     * Attempts to give a kit to a player (without cooldown bypass).
     *
     * @param player The player receiving the kit
     * @param playerRef The player reference
     * @param store The entity store
     * @param ref The entity reference
     * @param kitName The name of the kit to give
     * @return KitGiveResponse containing the result and any relevant data
     */
    public static KitGiveResponse giveKit(Player player, PlayerRef playerRef,
                                            Store<EntityStore> store, Ref<EntityStore> ref,
                                            String kitName) {
        // Neither cooldown nor permission is bypassed.
        return giveKit(player, playerRef, store, ref, kitName, false, false);
    }

    /**
     * Result codes for kit give operations.
     */
    public enum KitGiveResult {
        SUCCESS,
        KITS_DISABLED,
        KIT_NOT_FOUND,
        NO_PERMISSION,
        ALREADY_CLAIMED,
        COOLDOWN_ACTIVE,
        PLAYER_ERROR,
        INVENTORY_FULL
    }

    /**
     * Response containing the result of a kit give operation.
     */
    public static class KitGiveResponse {
        /**
         * The parameter holds the kit name or the formatted remaining time, depending on the
         * result, and is null for the two-argument constructor.
         */
        private final KitGiveResult result;
        private final String translationKey;
        private final String parameter;

        public KitGiveResponse(KitGiveResult result, String translationKey) {
            this.result = result;
            this.translationKey = translationKey;
            this.parameter = null;
        }

        public KitGiveResponse(KitGiveResult result, String translationKey, String parameter) {
            this.result = result;
            this.translationKey = translationKey;
            this.parameter = parameter;
        }

        public KitGiveResult getResult() {
            return result;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public String getParameter() {
            return parameter;
        }

        public boolean isSuccess() {
            return result == KitGiveResult.SUCCESS;
        }
    }

    /**
     * Checks if player's inventory has enough space for the kit items.
     * Ensures no items are lost when giving the kit.
     *
     * @param store The entity store
     * @param ref The player entity reference
     * @param kit The kit to check space for
     * @return true if there's enough space, false otherwise
     */
    private static boolean hasEnoughInventorySpace(Store<EntityStore> store, Ref<EntityStore> ref, Kit kit) {
        // Get player's inventory components
        InventoryComponent.Armor armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Utility utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());

        // Count how many slots we need for kit items
        int totalItemsNeeded = 0;

        // Count armor items
        if (armorComp != null) {
            totalItemsNeeded += countItemsNeedingSpace(armorComp.getInventory(), kit.getArmor());
        }

        // Count hotbar items
        if (hotbarComp != null) {
            totalItemsNeeded += countItemsNeedingSpace(hotbarComp.getInventory(), kit.getHotbar());
        }

        // Count storage items
        if (storageComp != null) {
            totalItemsNeeded += countItemsNeedingSpace(storageComp.getInventory(), kit.getStorage());
        }

        // Count utility items
        if (utilityComp != null) {
            totalItemsNeeded += countItemsNeedingSpace(utilityComp.getInventory(), kit.getUtility());
        }

        // Count free slots in storage (kit items will go there if the target slot is taken)
        int freeStorageSlots = 0;
        if (storageComp != null) {
            freeStorageSlots = countFreeSlots(storageComp.getInventory())
                    - countItemsFillingEmptySlots(storageComp.getInventory(), kit.getStorage());
        }

        // Only storage absorbs overflow, so free hotbar, armor or utility slots do not count here.
        // Free storage slots are reduced by the storage slots the kit itself fills first. For
        // example, 10 free storage slots, 3 taken by the kit's own storage items and 4 kit items
        // hitting occupied slots anywhere gives 7 >= 4, so the kit fits. With no storage
        // component, any overflow fails and zero overflow passes.
        return freeStorageSlots >= totalItemsNeeded;
    }

    /**
     * Counts how many items from a kit collection need space (where current slot is occupied).
     *
     * @param currentItems The current inventory container
     * @param newItems The items to add from the kit
     * @return Number of items that need free space
     */
    private static int countItemsNeedingSpace(ItemContainer currentItems, SerializableItemContainer newItems) {
        if (newItems == null) return 0;

        int itemsNeedingSpace = 0;
        // Slot indices come from the kit container and map one to one onto the player's container
        // of the same kind.
        for (short slot = 0; slot < newItems.getCapacity(); slot++) {
            ItemStack existing = currentItems.getItemStack(slot);
            ItemStack itemToAdd = newItems.getItems().get(slot);

            // If both the current slot and the kit item exist, we need space for the kit item elsewhere
            if (!ItemStack.isEmpty(existing) && itemToAdd != null && !ItemStack.isEmpty(itemToAdd)) {
                itemsNeedingSpace++;
            }
        }
        return itemsNeedingSpace;
    }

    /**
     * Counts the number of free (empty) slots in an item container.
     *
     * @param container The container to check
     * @return Number of empty slots
     */
    private static int countFreeSlots(ItemContainer container) {
        int freeSlots = 0;
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack itemStack = container.getItemStack(slot);
            // Counts empty slots across the container's full capacity, not only the kit's range.
            if (ItemStack.isEmpty(itemStack)) {
                freeSlots++;
            }
        }
        return freeSlots;
    }

    /**
     * Counts how many kit items will be placed into currently empty slots.
     *
     * @param currentItems The current inventory container
     * @param newItems The items to add from the kit
     * @return Number of empty slots the kit items will fill
     */
    private static int countItemsFillingEmptySlots(ItemContainer currentItems, SerializableItemContainer newItems) {
        if (newItems == null) return 0;

        int filled = 0;
        for (short slot = 0; slot < newItems.getCapacity(); slot++) {
            ItemStack existing = currentItems.getItemStack(slot);
            ItemStack itemToAdd = newItems.getItems().get(slot);
            // These are storage slots the kit occupies directly, so they cannot also take
            // overflow.
            if (ItemStack.isEmpty(existing) && itemToAdd != null && !ItemStack.isEmpty(itemToAdd)) {
                filled++;
            }
        }
        return filled;
    }

    /**
     * Adds items to a container while preserving existing items.
     * Only fills empty slots - if a slot is occupied, the item is added to overflow list.
     * Returns the list of items that couldn't find an empty slot.
     *
     * @param currentItems The current inventory container
     * @param newItems The items to add from the kit
     * @return List of overflow items that couldn't be placed
     */
    private static List<ItemStack> addItemsIfSlotIsEmpty(ItemContainer currentItems, SerializableItemContainer newItems) {
        List<ItemStack> additionalItems = new ArrayList<>();
        if (newItems == null) return additionalItems;

        // Same slot walk and emptiness rule as the two counting methods. If one changes without
        // the others, the space check no longer matches what is handed out.
        for (short slot = 0; slot < newItems.getCapacity(); slot++) {
            ItemStack existing = currentItems.getItemStack(slot);
            ItemStack itemToAdd = newItems.getItems().get(slot);

            if (ItemStack.isEmpty(existing)) {
                // Slot is empty, we can place the kit item here
                if (itemToAdd != null && !ItemStack.isEmpty(itemToAdd)) {
                    // Items go only into empty slots and existing items are never replaced.
                    currentItems.addItemStackToSlot(slot, copyForPlayer(itemToAdd));
                }
            } else {
                // Slot is occupied, add to overflow
                if (itemToAdd != null && !ItemStack.isEmpty(itemToAdd)) {
                    // Occupied target slots send the kit item to overflow, which giveKit adds to
                    // storage.
                    additionalItems.add(copyForPlayer(itemToAdd));
                }
            }
        }
        return additionalItems;
    }

    /**
     * Builds the stack handed to the player from the kit's stored item. The dropped-item animation
     * override is set on the result of cleanCopy as a separate step.
     */
    private static ItemStack copyForPlayer(ItemStack kitItem) {
        ItemStack copy = kitItem.cleanCopy();
        copy.setOverrideDroppedItemAnimation(kitItem.getOverrideDroppedItemAnimation());
        return copy;
    }

    private static void executeKitRunAsCommands(Kit kit, PlayerRef playerRef) {
        executeServerCommands(kit, playerRef);
        executePlayerCommands(kit, playerRef);
    }

    private static void executeServerCommands(Kit kit, PlayerRef playerRef) {
        for (String command : kit.getRunAsServer()) {
            String resolvedCommand = resolveKitCommand(command, kit, playerRef);
            if (resolvedCommand == null) {
                continue;
            }
            if (isRecursiveKitCommand(resolvedCommand, kit.getName())) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping kit runAsServer command '/" + resolvedCommand + "' for kit '" + kit.getName() + "' to prevent recursion.");
                continue;
            }
            CommandsUtils.executeServerCommand(resolvedCommand);
        }
    }

    private static void executePlayerCommands(Kit kit, PlayerRef playerRef) {
        for (String command : kit.getRunAsPlayer()) {
            String resolvedCommand = resolveKitCommand(command, kit, playerRef);
            if (resolvedCommand == null) {
                continue;
            }
            if (isRecursiveKitCommand(resolvedCommand, kit.getName())) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Skipping kit runAsPlayer command '/" + resolvedCommand + "' for kit '" + kit.getName() + "' to prevent recursion.");
                continue;
            }
            CommandsUtils.executePlayerCommand(playerRef, resolvedCommand);
        }
    }

    private static String resolveKitCommand(String command, Kit kit, PlayerRef playerRef) {
        // Null or blank entries resolve to null and are skipped by both command loops.
        if (command == null || command.trim().isEmpty()) {
            return null;
        }
        // Map.of rejects null values, so a null kit name or username throws here instead of
        // leaving the placeholder.
        String resolved = PlaceholderResolver.resolve(
                command,
                playerRef,
                Map.of("{kit}", kit.getName(), "{player}", playerRef.getUsername())
        );
        // The slash is stripped after trimming so the recursion check sees "kit x" rather than
        // "/kit x".
        return CommandsUtils.removeLeadingSlash(resolved.trim());
    }

    /**
     * Matches "kit <name>" or "ekit <name>" exactly or followed by arguments, ignoring case. For
     * kit "starter", "KIT Starter 2" matches but "kit starterpack" does not. Commands for other
     * kits are not caught.
     */
    private static boolean isRecursiveKitCommand(String resolvedCommand, String kitName) {
        String normalizedCommand = resolvedCommand.trim().toLowerCase(Locale.ROOT);
        String normalizedKitName = kitName == null ? "" : kitName.toLowerCase(Locale.ROOT);
        return normalizedCommand.equals("kit " + normalizedKitName)
                || normalizedCommand.startsWith("kit " + normalizedKitName + " ")
                || normalizedCommand.equals("ekit " + normalizedKitName)
                || normalizedCommand.startsWith("ekit " + normalizedKitName + " ");
    }
}
