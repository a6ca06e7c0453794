// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent): a player's entity leaves a world (for another, or none).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DrainPlayerFromWorldEvent implements IEvent<Void> {

    private final Holder<EntityStore> holder;
    private final World world;
    private final World destinationWorld;

    // destinationWorld may be null.
    public DrainPlayerFromWorldEvent(Holder<EntityStore> holder, World world, World destinationWorld) {
        this.holder = holder;
        this.world = world;
        this.destinationWorld = destinationWorld;
    }

    // The entity's detached components.
    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public World getWorld() {
        return world;
    }

    public World getDestinationWorld() {
        return destinationWorld;
    }
}
