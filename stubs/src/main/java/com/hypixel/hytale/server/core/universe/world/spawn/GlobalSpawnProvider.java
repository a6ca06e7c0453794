// Stand-in for the Hytale server API (com.hypixel.hytale…): one fixed spawn point.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;

public class GlobalSpawnProvider implements ISpawnProvider {
    private final Transform transform;

    public GlobalSpawnProvider(Transform transform) {
        this.transform = transform;
    }

    @Override
    public Transform[] getSpawnPoints() {
        return new Transform[] {transform.clone()};
    }
}
