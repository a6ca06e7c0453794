/*
 * Repairs only the item in the active hotbar slot of a named player, on behalf of another sender.
 * The name lookup, reference check and hand-off to the target's world follow the same path as the
 * other-player repair-all variant. Inside the world task, repairItemInHand reads the hotbar
 * component and active slot, refills durability if the stack is damaged, and returns whether it
 * did, which selects the messages.
 */
package de.rennetia.essentialsplus.features.player.inventory.repair.commands.variants;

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

public class RepairOtherCommand extends CommandBase {

    /**
     * Target name, taken as a free string; online-player suggestions only aid completion.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    /**
     * Description-only constructor with its own permission for repairing another player's held
     * item.
     */
    public RepairOtherCommand() {
        super("Repair the item in hand for another player.");
        this.targetPlayerArg = withRequiredArg("player", "Repair the item in hand for another player.", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        requirePermission("essentialsplus.repair.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext commandContext) {
        String targetName = this.targetPlayerArg.get(commandContext);

        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        EntityStore entityStore = targetStore.getExternalData();
        World targetWorld = entityStore.getWorld();

        // Component reads and the slot replacement happen inside the target world's task, so the
        // outcome is reported after executeSync returns.
        targetWorld.execute(() -> {
            Player player = targetStore.getComponent(targetRef, Player.getComponentType());
            if (player == null) {
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_data_not_found", Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            boolean repaired = repairItemInHand(targetStore, targetRef);

            if (repaired) {
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.repair.success.other", Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.repair.success");
            } else {
                // A false result covers an empty hand, an item already at full durability, a
                // missing hotbar and an out-of-range active slot, and all of them produce the same
                // no-item-in-hand reply.
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.repair.error.no_item_in_hand");
            }
        });
    }

    /**
     * Returns true only when the held stack was damaged and has been replaced by a fully repaired
     * copy.
     */
    private boolean repairItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbarComp == null) return false;

        ItemContainer hotbar = hotbarComp.getInventory();
        // The active slot is a byte and is checked against the hotbar capacity before use, so a
        // negative value such as -1, or one at or past capacity, repairs nothing.
        byte selectedSlot = hotbarComp.getActiveSlot();

        if (selectedSlot >= 0 && selectedSlot < hotbar.getCapacity()) {
            ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
            if (itemStack != null && !ItemStack.isEmpty(itemStack)) {
                // Repairs only when durability is strictly below the maximum; the full-durability
                // copy replaces the stack in the same slot and true is returned.
                if (itemStack.getDurability() < itemStack.getMaxDurability()) {
                    ItemStack newIs = itemStack.withDurability(itemStack.getMaxDurability());
                    hotbar.replaceItemStackInSlot((short) selectedSlot, itemStack, newIs);
                    return true;
                }
                // An occupied slot whose item is already at full durability returns false here
                // without changing the slot.
                return false;
            }
        }
        return false;
    }
}
