// Stand-in for the Hytale server API (com.hypixel.hytale…): a world's entity store; REGISTRY holds the entity systems.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, REGISTRY);
        this.store.putResource(WorldTimeResource.getResourceType(), new WorldTimeResource());
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    public World getWorld() {
        return world;
    }
}
