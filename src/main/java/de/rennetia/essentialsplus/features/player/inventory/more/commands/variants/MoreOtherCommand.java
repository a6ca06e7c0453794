/*
 * Implements the form of /more that targets another player by name, filling that player's active
 * hotbar stack to its maximum. executeSync resolves the name through PlayerNameResolver and checks
 * the entity reference. It then schedules the inventory work on the target's World via execute, so
 * the component reads and the slot replacement happen inside that task. The sender and, on
 * success, the target are notified from within the same task.
 */
package de.rennetia.essentialsplus.features.player.inventory.more.commands.variants;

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
 * More Other Command
 * - If another player's item in hotbar is stackable, set the stack size to its max.
 * - For non-stackable items, this command has no effect.
 */
public class MoreOtherCommand extends CommandBase {

    /**
     * The argument is parsed as a plain string, so any text is accepted. ArgTypeOnlinePlayer only
     * supplies the suggestions, and the name is resolved at run time.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg =
            withRequiredArg("player", "The player whose item in hand should be set to max stack.", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public MoreOtherCommand() {
        super("Set item in hand to max stack for another player.");
        requirePermission("essentialsplus.more.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);

        // Find the target player
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // An unknown name stops here, with the typed name filled into the {player} placeholder.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        // Get target player reference
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A name can resolve while its entity reference is missing or no longer valid; both cases
        // stop before the store is read.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // The store and world are taken from the target's own reference, so the work runs against
        // the world the target is in.
        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();
        // Everything that reads or changes the target's components is inside this task, which
        // captures context, targetRef and targetPlayerRef for use when it runs.
        targetWorld.execute(() -> {
            Player targetPlayer =
                    targetStore.getComponent(targetRef, Player.getComponentType());

            // The Player component is checked inside the task because the lookup happens in the
            // world's scheduled work, after the earlier checks.
            if (targetPlayer == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            boolean success = maxStackItemInHand(targetStore, targetRef);
            // On success both sides are told: the sender gets a message with the target's name,
            // and the target gets the plain success message.
            if (success) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.more.success.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.more.success");
            } else {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.more.error.no_item_in_hand");
            }
        });
    }

    private boolean maxStackItemInHand(Store<EntityStore> store, Ref<EntityStore> ref) {
        var hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbarComp == null) {
            return false;
        }

        ItemContainer hotbar = hotbarComp.getInventory();
        byte selectedSlot = hotbarComp.getActiveSlot();
        // A negative or out-of-capacity active slot yields false, so the container is never read
        // at an invalid index.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            return false;
        }

        ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            return false;
        }

        int maxStackSize = itemStack.getItem().getMaxStack();
        int currentStackSize = itemStack.getQuantity();
        if(currentStackSize >= maxStackSize) {
            // Item is already at max stack size
            return false;
        }

        // Example: with a maximum of 16 and a quantity of 3, the new stack holds 16. The slot is
        // replaced using the stack read above and the new one.
        ItemStack newStack = itemStack.withQuantity(maxStackSize);
        hotbar.replaceItemStackInSlot((short)selectedSlot, itemStack, newStack);

        return true;
    }
}
