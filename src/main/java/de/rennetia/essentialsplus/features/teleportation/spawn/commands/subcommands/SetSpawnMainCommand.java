/*
 * Handles the 'main' subcommand that makes the sender's location the main spawn. Inside the
 * intercepted callback it first updates the current world's spawn provider from the player's
 * transform. It then builds a MAIN spawn from the player's entity through the spawn command
 * support and saves it through the spawns manager.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnCommandSupport;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnsManager;

import javax.annotation.Nonnull;

public class SetSpawnMainCommand extends AbstractPlayerCommand {

    public SetSpawnMainCommand() {
        super("main", "Set this spawn as the main spawn.");
        this.requirePermission("essentialsplus.setspawn");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Only the transform is checked up front because it is the one value this class passes on
        // itself; building the spawn does its own lookup and may still return null.
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "setspawn", () -> {
            // This runs before the spawn record is built, so the world's spawn provider has
            // already been changed when createSpawnFromPlayer returns null and the sender gets the
            // player-data error.
            SpawnCommandSupport.updateWorldSpawnProvider(world, transform);
            SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();
            Spawn spawn = SpawnCommandSupport.createSpawnFromPlayer(store, ref, world, SpawnType.MAIN);
            if (spawn == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }
            spawnsManager.setMainSpawnAndSave(spawn);
            MessageUtils.sendTranslated(playerRef, "essentialsplus.setspawn.success.main");
        });
    }
}
