/*
 * Defines /warps (permission essentialsplus.warps), which opens the same warp list page as bare
 * /warp. It first rejects a dead caller. It then asks the warps manager for the stored names and,
 * when that list is empty, sends a no-warps message instead of opening the page. The names serve
 * only that emptiness check, since WarpListGui is built from the PlayerRef alone.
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

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.warp.WarpsManager;
import de.rennetia.essentialsplus.features.teleportation.warp.commands.ui.WarpListGui;

import java.util.List;

import javax.annotation.Nonnull;

public class CommandWarps extends AbstractPlayerCommand {

    public CommandWarps() {
        super("warps", "List all available warps");
        requirePermission("essentialsplus.warps");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead callers are stopped before the warps manager is consulted.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        WarpsManager warpsManager = EssentialsPlus.getWarpsManager();
        // The list is fetched here only to decide whether there is anything to show.
        List<String> warpNames = warpsManager.getWarpNames();

        // With zero warps the player gets a message instead of an empty page; this check is the
        // one difference from bare /warp.
        if (warpNames.isEmpty()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.warps.error.no_warps");
            return;
        }

        // A new WarpListGui is created per call and opened through the Player component's page
        // manager.
        Player player = store.getComponent(ref, Player.getComponentType());
        WarpListGui gui = new WarpListGui(playerRef);
        player.getPageManager().openCustomPage(ref, store, gui);
    }
}
