/*
 * Handles the 'world' subcommand that makes the sender's location the spawn of the world they
 * stand in. Within the intercepted callback it first writes the location to the world's own config
 * as a global spawn provider and marks that config changed. It then stores a WORLD spawn keyed by
 * the world's config UUID through the spawns manager. A missing transform or head rotation stops
 * the command with a player-data error before interception.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SetSpawnWorldCommand extends AbstractPlayerCommand {

    public SetSpawnWorldCommand() {
        super("world", "Set a world-specific spawn at your current location.");
        this.requirePermission("essentialsplus.setspawn");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());
        if (transform == null || headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Always the sender's current world; the reply names it through the '{world}' placeholder.
        World targetWorld = world;
        CommandInterceptionManager.executeWithInterception(context, "setspawn", () -> {
            WorldConfig targetConfig = targetWorld.getWorldConfig();
            // The provider receives a clone of the player's transform, so it does not hold the
            // same object as the player's component.
            targetConfig.setSpawnProvider(new GlobalSpawnProvider(transform.getTransform().clone()));
            targetConfig.markChanged();

            // The spawn record copies position and head rotation separately from the provider
            // write above, and is tagged with this server's UUID before saving.
            Spawn spawn = new Spawn(
                new Vector3d(transform.getPosition()),
                new Rotation3f(headRotation.getRotation()),
                targetWorld.getWorldConfig().getUuid(),
                SpawnType.WORLD
            );
            spawn.setServerUuid(EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid());
            // Keyed by the world's config UUID, the same value the world delete subcommand passes
            // to removeSpawnAndSave.
            EssentialsPlus.getSpawnsManager().setWorldSpawnAndSave(targetWorld.getWorldConfig().getUuid(), spawn);
            MessageUtils.sendTranslated(
                playerRef,
                "essentialsplus.setspawn.success.world",
                Map.of("{world}", targetWorld.getName())
            );
        });
    }
}
