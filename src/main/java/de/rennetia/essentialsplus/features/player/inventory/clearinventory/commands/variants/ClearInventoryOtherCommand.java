/*
 * Handles the clearinventory form that takes a player name, clearing that player's inventories on
 * behalf of whoever ran the command. executeSync resolves the name to a PlayerRef and checks that
 * its entity reference is valid. It then finds the World that owns the entity's store and submits
 * the clearing as a task to that world. Inside the task it re-checks the Player component, empties
 * four inventory sections and messages both the sender and the target.
 */
package de.rennetia.essentialsplus.features.player.inventory.clearinventory.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class ClearInventoryOtherCommand extends CommandBase {
    /**
     * The argument is parsed as a plain string; ArgTypeOnlinePlayer only supplies tab suggestions,
     * so any name can be typed and is checked later by name lookup.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public ClearInventoryOtherCommand() {
        super("Clear another player's inventory.");
        this.targetPlayerArg = withRequiredArg("player", "Clear another player's inventory.", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        requirePermission("essentialsplus.clearinventory.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        
        // Resolve the target player by name
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", 
                Map.of("{player}", targetName));
            return;
        }
        
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A player can be found by name yet have no usable entity, for example a null or
        // no-longer-valid reference; both cases stop before touching any store.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // The world is reached through the store's external data, so the task below runs on the
        // target's world, which need not be the sender's.
        Store<EntityStore> targetStore = targetRef.getStore();
        EntityStore entityStore = targetStore.getExternalData();
        World targetWorld = entityStore.getWorld();

        // Everything below runs later as a world task rather than on the calling thread, so errors
        // and success messages arrive asynchronously.
        targetWorld.execute(() -> {
            Player player = targetStore.getComponent(targetRef, Player.getComponentType());
            // This error passes a {player} placeholder map, unlike the self command's use of the
            // same key.
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found", 
                    Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }
            
            // Handle inventories
            InventoryComponent.Hotbar hotbarComp = (InventoryComponent.Hotbar) targetStore.getComponent(targetRef,
                    InventoryComponent.Hotbar.getComponentType());
            InventoryComponent.Storage storageComp = (InventoryComponent.Storage) targetStore.getComponent(targetRef,
                    InventoryComponent.Storage.getComponentType());
            InventoryComponent.Armor armorComp = (InventoryComponent.Armor) targetStore.getComponent(targetRef,
                    InventoryComponent.Armor.getComponentType());
            InventoryComponent.Utility utilityComp = (InventoryComponent.Utility) targetStore.getComponent(targetRef,
                    InventoryComponent.Utility.getComponentType());
            
            // Missing sections are skipped without error, and success is reported regardless.
            if (hotbarComp != null) hotbarComp.getInventory().clear();
            if (storageComp != null) storageComp.getInventory().clear();
            if (armorComp != null) armorComp.getInventory().clear();
            if (utilityComp != null) utilityComp.getInventory().clear();
            
            // The sender gets the .other message naming the target, and the target gets the plain
            // success message. A sender who names themselves receives both.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.clearinventory.success.other", Map.of("{player}", targetPlayerRef.getUsername()));
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.clearinventory.success");
        });
    }
}
