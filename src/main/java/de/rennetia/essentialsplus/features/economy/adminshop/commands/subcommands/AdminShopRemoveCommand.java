/*
 * Removes the item in the player's active hotbar slot from the admin shop. It reads the hotbar
 * component from the entity store, checks the selected slot and its stack, then confirms that the
 * shop manager lists the item's id. The removal and its reply run inside a callback handed to the
 * command interception manager. Each failed check sends a translated message and returns early.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class AdminShopRemoveCommand extends AbstractPlayerCommand {

    public AdminShopRemoveCommand() {
        super("remove", "Remove item in hand from admin shop");
        // Only senders holding this permission node may run the subcommand.
        requirePermission("essentialsplus.adminshop.admin.remove");
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The entity may lack a hotbar component, so a null result is handled below.
        InventoryComponent.Hotbar hotbarComp = store.getComponent(ref,
            InventoryComponent.Hotbar.getComponentType());

        if (hotbarComp == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        ItemContainer hotbar = hotbarComp.getInventory();
        byte selectedSlot = hotbarComp.getActiveSlot();

        // The active slot is a byte, so it is range-checked against the container's capacity
        // before being cast to a short index.
        if (selectedSlot < 0 || selectedSlot >= hotbar.getCapacity()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        ItemStack itemStack = hotbar.getItemStack((short) selectedSlot);
        // A present but empty stack counts as an empty hand, just like null.
        if (itemStack == null || ItemStack.isEmpty(itemStack)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.no_item_in_hand");
            return;
        }

        String itemId = itemStack.getItem().getId();

        // This pre-check makes unlisted items report item_not_in_shop instead of falling through
        // to remove_failed.
        if (!EssentialsPlus.getAdminShopManager().hasItem(itemId)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.item_not_in_shop",
                Map.of("{item}", itemId));
            return;
        }

        // The interception key joins "adminshop " with this command's name, giving "adminshop
        // remove".
        CommandInterceptionManager.executeWithInterception(context, "adminshop " + getName(), () -> {
            boolean removed = EssentialsPlus.getAdminShopManager().removeItem(itemId);

            // A false result from removeItem leads to the generic remove_failed message.
            if (removed) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.remove.success",
                    Map.of("{item}", itemId));
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.adminshop.error.remove_failed");
            }
        });
    }
}
