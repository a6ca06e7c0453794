/*
 * Defines /warp (alias ewarp, permission essentialsplus.warp.self). Run without arguments, it
 * opens the warp list page for a living caller. The WarpNameCommand usage variant registered in
 * the constructor handles the form with a name. Unlike /warps, it opens the page even when no
 * warps exist.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.warp.commands.ui.WarpListGui;
import de.rennetia.essentialsplus.features.teleportation.warp.commands.variants.WarpNameCommand;

import javax.annotation.Nonnull;

/**
 * /warp - Opens the warp list; /warp <name> is handled by the name variant
 */
public class CommandWarp extends AbstractPlayerCommand {

    public CommandWarp() {
        super("warp", "Teleport to a warp");
        addAliases("ewarp");
        requirePermission("essentialsplus.warp.self");
        // Registering the variant here is what lets /warp accept a name; this class's execute
        // reads no arguments itself.
        addUsageVariant(new WarpNameCommand());
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead players get a translated error and no page is opened.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        // The Player component's page manager shows a fresh WarpListGui bound to this caller's
        // PlayerRef.
        Player player = store.getComponent(ref, Player.getComponentType());
        WarpListGui gui = new WarpListGui(playerRef);
        player.getPageManager().openCustomPage(ref, store, gui);
    }
}
