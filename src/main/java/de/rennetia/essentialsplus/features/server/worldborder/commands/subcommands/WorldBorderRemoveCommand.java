/*
 * Deletes the border of the world the player is in, using the plugin's world-border manager, and
 * confirms the removal. When that world has no border, it sends the no_border error instead.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class WorldBorderRemoveCommand extends AbstractPlayerCommand {

    public WorldBorderRemoveCommand() {
        super("remove", "Remove the world border from the current world.");

        addAliases("delete", "del");
        requirePermission("essentialsplus.worldborder.remove");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        String worldName = world.getName();

        // The lookup comes first so the player gets a clear no_border message. removeBorder is
        // only called when a border exists.
        if (EssentialsPlus.getWorldBorderManager().getBorder(worldName) == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.no_border",
                    Map.of("{world}", worldName));
            return;
        }

        // Only the player's current world is affected, because the command takes no argument
        // naming another world.
        EssentialsPlus.getWorldBorderManager().removeBorder(worldName);
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.remove.success",
                Map.of("{world}", worldName));
    }
}
