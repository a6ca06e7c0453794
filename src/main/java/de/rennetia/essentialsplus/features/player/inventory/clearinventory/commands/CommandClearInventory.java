/*
 * Implements the self-targeted clearinventory command (aliases ci, eclearinventory, clearinv) and
 * attaches ClearInventoryOtherCommand as a usage variant for clearing someone else. execute first
 * checks that the caller's entity has a Player component. It then hands the real work to
 * CommandInterceptionManager under this command's name. That work empties the hotbar, storage,
 * armor and utility inventories and tells the caller it succeeded.
 */
package de.rennetia.essentialsplus.features.player.inventory.clearinventory.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.inventory.clearinventory.commands.variants.ClearInventoryOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandClearInventory extends AbstractPlayerCommand {

    public CommandClearInventory() {
        super("clearinventory", "Clear your inventory.");
        addAliases("ci", "eclearinventory", "clearinv");
        requirePermission("essentialsplus.clearinventory.self");

        // The other-player form is attached as a variant and declares its own permission,
        // essentialsplus.clearinventory.other, separate from the self permission above.
        addUsageVariant(new ClearInventoryOtherCommand());
    }
    @NonNullDecl
    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {
        // The Player component only serves as a guard here: without it the caller gets an error
        // and none of the inventories are touched.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }
        // The clearing and the success message both sit inside this callback, keyed by the command
        // name, so nothing is cleared or reported unless CommandInterceptionManager runs it.
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
        // Handle inventories
        InventoryComponent.Hotbar hotbarComp = (InventoryComponent.Hotbar) store.getComponent(ref,
                InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storageComp = (InventoryComponent.Storage) store.getComponent(ref,
                InventoryComponent.Storage.getComponentType());
        InventoryComponent.Armor armorComp = (InventoryComponent.Armor) store.getComponent(ref,
                InventoryComponent.Armor.getComponentType());
        InventoryComponent.Utility utilityComp = (InventoryComponent.Utility) store.getComponent(ref,
                InventoryComponent.Utility.getComponentType());

        // Each section is null-checked on its own, so a missing component is skipped silently. The
        // success message is still sent even if none of the four sections exist.
        if (hotbarComp != null)
            hotbarComp.getInventory().clear();
        if (storageComp != null)
            storageComp.getInventory().clear();
        if (armorComp != null)
            armorComp.getInventory().clear();
        if (utilityComp != null)
            utilityComp.getInventory().clear();

        MessageUtils.sendTranslated(playerRef, "essentialsplus.clearinventory.success");
        });
    }
}
