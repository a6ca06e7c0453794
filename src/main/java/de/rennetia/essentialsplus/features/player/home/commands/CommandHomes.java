/*
 * Opens the home list page for a living player who has at least one home, and reports an error
 * otherwise. The checks run in order: dead player, then an empty home list, then the page opens
 * with the same HomeListGui that the home command uses.
 */
package de.rennetia.essentialsplus.features.player.home.commands;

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
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;
import de.rennetia.essentialsplus.features.player.home.ui.HomeListGui;

import java.util.List;

import javax.annotation.Nonnull;

public class CommandHomes extends AbstractPlayerCommand {

    public CommandHomes() {
        super("homes", "List all your homes");
        this.addAliases("ehomes");
        this.requirePermission("essentialsplus.homes");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead players are refused first, so no home lookup happens for them.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        HomesManager homesManager = EssentialsPlus.getHomesManager();

        List<Home> homes = homesManager.getHomesByPlayer(playerRef.getUuid());

        // Unlike the bare home command, which opens the page regardless, an empty list stops here
        // with a no-homes message.
        if (homes.isEmpty()) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.homes.error.no_homes");
            return;
        }

        Player player = store.getComponent(ref, Player.getComponentType());

        // The fetched list serves only the emptiness check; HomeListGui receives just the
        // PlayerRef.
        HomeListGui homeListGui = new HomeListGui(playerRef);
        player.getPageManager().openCustomPage(ref, store, homeListGui);
    }
}
