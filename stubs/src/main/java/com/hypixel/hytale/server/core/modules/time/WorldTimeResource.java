// Stand-in for the Hytale server API (com.hypixel.hytale…): a world's time of day, kept as a store resource of its
// entity store; the time is a fraction of a day (0 midnight, 0.25 sunrise, 0.5 noon, 0.75 sunset).
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class WorldTimeResource {

    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>();

    private volatile double dayTime = 0.5;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public double getDayTime() {
        return dayTime;
    }

    public void setDayTime(double dayTime) {
        this.dayTime = dayTime - Math.floor(dayTime);
    }

    public boolean isNight() {
        return dayTime < 0.25 || dayTime >= 0.75;
    }
}
