/*
 * Registers a player command that opens a nine-slot container window in which anything placed is
 * removed at once. The constructor sets the name, aliases and permission. execute looks up the
 * Player component, then hands a callback to the interception manager. That callback builds a
 * fresh container whose change listener empties occupied slots, shows it as a bench page and sends
 * a confirmation message.
 */
package de.rennetia.essentialsplus.features.player.inventory.disposal.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import javax.annotation.Nonnull;

/**
 * Command /disposal
 * - Opens a disposal GUI that automatically deletes any items put inside.
 */
public class CommandDisposal extends AbstractPlayerCommand {

    /**
     * Slot count for each disposal container; the clearing loop is bounded by the container's
     * capacity rather than by this value.
     */
    private static final short CONTAINER_SIZE = 9;

    public CommandDisposal() {
        super(
                "disposal",
                "Open a disposal GUI to delete items"
        );
        addAliases("edisposal", "trash");
        requirePermission("essentialsplus.disposal");
    }

    @Nonnull
    private static SimpleItemContainer createDisposalContainer() {
        // Each call builds a new container with its own listener, so invocations and players share
        // no items.
        SimpleItemContainer container = new SimpleItemContainer(CONTAINER_SIZE);

        // Whenever the container changes, immediately clear every non-empty slot.
        container.registerChangeEvent(evt -> {
            // Every slot is scanned on any change, not just the changed one; with nine slots, an
            // item dropped into slot 3 is found at i = 3 and removed.
            for (short i = 0; i < container.getCapacity(); i++) {
                ItemStack is = container.getItemStack(i);
                if (!ItemStack.isEmpty(is)) {
                    container.removeItemStackFromSlot(i);
                }
            }
        });
        return container;
    }

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        Player playerComponent = store.getComponent(ref, Player.getComponentType());

        // Without a Player component the sender gets an error and no window opens.
        if (playerComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_not_found");
            return;
        }

        // Opening and the confirmation message are passed as a callback, keyed by this command's
        // name.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            SimpleItemContainer itemContainer = createDisposalContainer();
            playerComponent.getPageManager().setPageWithWindows(
                    ref,
                    store,
                    Page.Bench,
                    true,
                    new ContainerWindow(itemContainer)
            );
            MessageUtils.sendTranslated(playerRef, "essentialsplus.disposal.opened");
        });
    }
}
