/*
 * Registers the /adminshop command (alias "ashop") behind a use permission and attaches six
 * subcommands that handle the shop actions. Running the bare command goes through the interception
 * manager. A player gets the shop list GUI, opened on the world that holds their entity. Any other
 * sender gets translated help lines instead. The add/remove lines of that help are shown only to
 * holders of the admin permission.
 */
package de.rennetia.essentialsplus.features.economy.adminshop.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopAddCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopBuyCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopListCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopRemoveCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopSellAllCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.commands.subcommands.AdminShopSellCommand;
import de.rennetia.essentialsplus.features.economy.adminshop.ui.AdminShopListGui;

import javax.annotation.Nonnull;

/**
 * Main admin shop command.
 * Usage: /adminshop
 */
public class CommandAdminShop extends CommandBase {

    public CommandAdminShop() {
        // The first argument is the command name that getName() returns later, which is also the
        // key passed to the interception manager.
        super("adminshop", "Buy and sell items from the admin shop");
        
        addAliases("ashop");
        
        // This permission guards the bare command.
        requirePermission("essentialsplus.adminshop.use");

        // Register subcommands
        addSubCommand(new AdminShopAddCommand());
        // Each subcommand is a separate instance created once, when this command is built.
        addSubCommand(new AdminShopRemoveCommand());
        addSubCommand(new AdminShopListCommand());
        addSubCommand(new AdminShopBuyCommand());
        addSubCommand(new AdminShopSellCommand());
        addSubCommand(new AdminShopSellAllCommand());
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // The whole body runs as a callback of the interception manager, keyed by this command's
        // name, so the manager decides whether the body runs.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            if (context.isPlayer()) {
                // The player is found again by the sender's UUID to get a PlayerRef, which carries
                // the entity reference the GUI needs.
                PlayerRef playerRef = Universe.get().getPlayer(context.sender().getUuid());
                // A missing PlayerRef, a null reference or a no longer valid entity reference all
                // end with the same translated error, before any world access.
                if (playerRef == null || playerRef.getReference() == null || !playerRef.getReference().isValid()) {
                    MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                    return;
                }
                Ref<EntityStore> ref = playerRef.getReference();
                Store<EntityStore> store = ref.getStore();
                // The world comes from the store's external data, so the page opens in whichever
                // world currently holds the player's entity.
                World world = store.getExternalData().getWorld();
                // The component lookup and page opening are handed to that world's execute method
                // rather than done inline in the command callback.
                world.execute(() -> {
                    // The Player component is read only inside the world task and may still be
                    // absent there, hence the second null check.
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) {
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                        return;
                    }
                    // A fresh GUI instance is built for each invocation.
                    AdminShopListGui adminShopListGui = new AdminShopListGui(playerRef);
                    player.getPageManager().openCustomPage(ref, store, adminShopListGui);
                });
            } else {
                // Non-player senders get help
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.header");
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.buy");
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.sell");
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.sellall");
                MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.list");
                // The admin header, add and remove lines are appended only when the sender holds
                // the separate admin permission.
                if (context.sender().hasPermission("essentialsplus.adminshop.admin")) {
                    MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.admin_header");
                    MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.add");
                    MessageUtils.sendTranslatedWithoutTag(context.sender(), "essentialsplus.adminshop.help.remove");
                }
            }
        });
    }
}
