/*
 * Handles the 'firstjoin' subcommand that records the sender's current position and head rotation
 * as the first-join spawn. Both components are read from the player's entity before interception;
 * if either is missing, the sender gets a player-data error and nothing is stored. The stored
 * spawn carries the current world's UUID and this server's UUID from the network settings.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnType;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class SetSpawnFirstJoinCommand extends AbstractPlayerCommand {

    public SetSpawnFirstJoinCommand() {
        super("firstjoin", "Set the first-join spawn at your current location.");
        this.requirePermission("essentialsplus.setspawn");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Both lookups can return null, so they are checked together before any work is handed to
        // interception.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());
        if (transform == null || headRotation == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "setspawn", () -> {
            // Position and rotation are wrapped in new vector objects when the callback runs, so
            // the spawn holds its own values taken at that moment rather than the player's
            // component objects.
            Spawn spawn = new Spawn(
                new Vector3d(transform.getPosition()),
                new Rotation3f(headRotation.getRotation()),
                world.getWorldConfig().getUuid(),
                SpawnType.FIRST_JOIN
            );
            // Tags the spawn with this server's UUID before it is saved.
            spawn.setServerUuid(EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid());
            EssentialsPlus.getSpawnsManager().setFirstJoinSpawnAndSave(spawn);
            MessageUtils.sendTranslated(playerRef, "essentialsplus.setspawn.success.firstjoin");
        });
    }
}
