/*
 * Registers /setspawn, with the alias esetspawn, behind a permission check, along with four
 * subcommands for the main, world, first-join and group spawns. Run without a subcommand, it
 * stores the caller's current position as the main spawn. First it reads the player's transform
 * and stops with an error if it is missing. Then, inside the interception callback, it points the
 * world's spawn provider at that transform, builds a MAIN Spawn from the player, hands it to the
 * spawns manager and reports success.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands;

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
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SetSpawnFirstJoinCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SetSpawnGroupCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SetSpawnMainCommand;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands.SetSpawnWorldCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to set spawn points.
 * Supports: main, world, firstjoin, group
 */
public class CommandSetSpawn extends AbstractPlayerCommand {

    public CommandSetSpawn() {
        super("setspawn", "Set the spawn point at your current location");
        addAliases("esetspawn");
        requirePermission("essentialsplus.setspawn");

        addSubCommand(new SetSpawnMainCommand());
        addSubCommand(new SetSpawnWorldCommand());
        addSubCommand(new SetSpawnFirstJoinCommand());
        addSubCommand(new SetSpawnGroupCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {
        // The transform is checked before interception, so a player with no transform gets the
        // error without the interception manager being invoked.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // The lambda is passed to the interception manager under this command's name, and whether
        // and when it runs is decided there.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Update the world's spawn provider to this location
            SpawnCommandSupport.updateWorldSpawnProvider(world, transform);

            // The world spawn provider is updated before the Spawn is built. If
            // createSpawnFromPlayer returns null, the provider has already moved but no main spawn
            // is handed to the manager.
            SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();
            // The spawn is built again from the store and ref rather than from the transform read
            // earlier. A null result gets the same player-data error as a missing transform.
            Spawn spawn = SpawnCommandSupport.createSpawnFromPlayer(store, ref, world, SpawnType.MAIN);
            if (spawn == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            // The manager's setMainSpawnAndSave receives the new spawn, and the success message is
            // sent only after this call returns.
            spawnsManager.setMainSpawnAndSave(spawn);

            MessageUtils.sendTranslated(playerRef, "essentialsplus.setspawn.success.main");
        });
    }
}
