// Stand-in for the Hytale server API (com.hypixel.hytale…): where players spawn in a world.
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;

public interface ISpawnProvider {
    Transform[] getSpawnPoints();
}
