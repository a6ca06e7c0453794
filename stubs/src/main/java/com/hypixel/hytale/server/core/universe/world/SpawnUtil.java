// Stand-in for the Hytale server API (com.hypixel.hytale…): resolves a world's spawn and teleports there.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class SpawnUtil {
    public static CompletableFuture<Transform> resolveSpawnPoint(World world, UUID playerUuid) {
        return CompletableFuture.completedFuture(spawnOf(world));
    }

    // Teleports the entity once the spawn is known, then (on fromWorld's thread, after the move) calls onTeleported.
    public static CompletableFuture<Void> teleportWhenResolved(CompletableFuture<Transform> spawn, Ref<EntityStore> ref,
            World fromWorld, World toWorld, Consumer<Transform> onTeleported) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        spawn.whenComplete((transform, error) -> {
            if (error != null) {
                done.completeExceptionally(error);
                return;
            }
            fromWorld.execute(() -> {
                if (!ref.isValid()) {
                    done.complete(null);
                    return;
                }
                ref.getStore().addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(
                        toWorld == fromWorld ? null : toWorld, new Vector3d(transform.getPosition()), transform.getRotation().clone()));
                fromWorld.execute(() -> {
                    try {
                        onTeleported.accept(transform);
                        done.complete(null);
                    } catch (RuntimeException e) {
                        done.completeExceptionally(e);
                    }
                });
            });
        });
        return done;
    }

    // Internal: the world's first spawn point, or (0.5, 64, 0.5).
    public static Transform spawnOf(World world) {
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        Transform[] points = provider == null ? null : provider.getSpawnPoints();
        if (points == null || points.length == 0 || points[0] == null) {
            return new Transform(new Vector3d(0.5, 64, 0.5), new Rotation3f());
        }
        return points[0].clone();
    }
}
