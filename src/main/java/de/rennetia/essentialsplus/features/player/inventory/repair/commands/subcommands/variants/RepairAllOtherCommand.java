/*
 * Repairs every damaged item of a named online player on behalf of whoever issues the command.
 * executeSync resolves the name to a PlayerRef, checks that its entity reference is still valid,
 * then schedules the rest on the world that owns the target's entity store. There the Player
 * component is checked, repairAllItems and repairContainer repair the five inventory sections, and
 * both sender and target are told the result. Each earlier failure stops with a message to the
 * sender only.
 */
package de.rennetia.essentialsplus.features.player.inventory.repair.commands.subcommands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Subcommand variant to repair all items for another player.
 */
public class RepairAllOtherCommand extends CommandBase {

    /**
     * Player name argument, parsed as a plain string; the online-player suggestion override only
     * affects completion, so any typed text reaches the name lookup.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    /**
     * Uses the description-only constructor, since this is attached as a usage variant of the
     * "all" subcommand rather than registered under its own name. It requires the separate
     * other-player permission.
     */
    public RepairAllOtherCommand() {
        super("Repair all items for another player.");
        this.targetPlayerArg = withRequiredArg("player", "Repair all items for another player.", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        requirePermission("essentialsplus.repair.other.all");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext commandContext) {
        String targetName = this.targetPlayerArg.get(commandContext);

        // A null result means no player matched the name, and the typed name is echoed back in the
        // error.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        // A missing or invalidated reference is reported as missing player data, and nothing is
        // scheduled.
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // The store's external data carries the world that owns the target's entity, so the work
        // can be queued on that world instead of touching components from the command thread.
        Store<EntityStore> targetStore = targetRef.getStore();
        EntityStore entityStore = targetStore.getExternalData();
        World targetWorld = entityStore.getWorld();

        // Everything inside runs later through the world's execute, so the replies arrive after
        // executeSync has returned, using the captured store, reference and context.
        targetWorld.execute(() -> {
            // The Player component is checked inside the task because that is where the entity is
            // actually read.
            Player player = targetStore.getComponent(targetRef, Player.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_data_not_found", Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            int repairedCount = repairAllItems(targetStore, targetRef);

            // With a positive count both sides are notified: the sender gets the target's name and
            // the count, and the target gets the same count-only message the self command sends.
            // With zero, only the sender hears back.
            if (repairedCount > 0) {
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.repair.success.other.allitems", Map.of("{player}", targetPlayerRef.getUsername(), "{count}", String.valueOf(repairedCount)));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.repair.success.allitems", Map.of("{count}", String.valueOf(repairedCount)));
            } else {
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.repair.error.no_items_need_repair");
            }
        });
    }

    /**
     * Same section walk as the self command: absent components are skipped and the per-section
     * counts are summed.
     */
    private int repairAllItems(Store<EntityStore> store, Ref<EntityStore> ref) {
        int repairedCount = 0;
        
        InventoryComponent.Armor armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Utility utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());
        InventoryComponent.Backpack backpackComp = store.getComponent(ref, InventoryComponent.Backpack.getComponentType());

        if (armorComp != null) repairedCount += repairContainer(armorComp.getInventory());
        if (hotbarComp != null) repairedCount += repairContainer(hotbarComp.getInventory());
        if (storageComp != null) repairedCount += repairContainer(storageComp.getInventory());
        if (utilityComp != null) repairedCount += repairContainer(utilityComp.getInventory());
        if (backpackComp != null) repairedCount += repairContainer(backpackComp.getInventory());

        return repairedCount;
    }

    /**
     * Counts and refills each non-empty slot whose durability is below its maximum, writing the
     * refilled copy back into the same slot.
     */
    private int repairContainer(ItemContainer container) {
        int repairedCount = 0;
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack itemStack = container.getItemStack(slot);
            if (itemStack != null && !ItemStack.isEmpty(itemStack)) {
                if (itemStack.getDurability() < itemStack.getMaxDurability()) {
                    ItemStack newIs = itemStack.withDurability(itemStack.getMaxDurability());
                    container.replaceItemStackInSlot(slot, itemStack, newIs);
                    repairedCount++;
                }
            }
        }
        return repairedCount;
    }
}
