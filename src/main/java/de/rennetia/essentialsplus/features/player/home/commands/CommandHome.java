/*
 * Handles the bare home command by opening the home list page for a living player. A named-home
 * usage variant and a subcommand for other players are registered in the constructor and carry
 * those argument forms. Unlike the homes command, it opens the page even when the player has no
 * homes.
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

import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.commands.subcommands.HomeOtherCommand;
import de.rennetia.essentialsplus.features.player.home.commands.variants.HomeNameCommand;
import de.rennetia.essentialsplus.features.player.home.ui.HomeListGui;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandHome extends AbstractPlayerCommand {

    public CommandHome() {
        super("home", "Teleport to a home");
        this.addAliases("ehome");
        this.requirePermission("essentialsplus.home.self");

        this.addUsageVariant(new HomeNameCommand());
        this.addSubCommand(new HomeOtherCommand());
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Dead players are refused with a translated error before any page is opened.
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        // The page manager lives on the Player component, not on PlayerRef, so the component is
        // fetched from the entity store.
        Player player = store.getComponent(ref, Player.getComponentType());

        // A new HomeListGui is built on each call for this player and handed to the page manager
        // for display.
        HomeListGui homeListGui = new HomeListGui(playerRef);
        player.getPageManager().openCustomPage(ref, store, homeListGui);
    }
}
