// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS component, stat values by stat index (health).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>(EntityStatMap.class);
    private final Map<Integer, EntityStatValue> values = new ConcurrentHashMap<>();

    // Internal: full health.
    public EntityStatMap() {
        float max = DefaultEntityStatTypes.HEALTH_MAX;
        values.put(DefaultEntityStatTypes.getHealth(), new EntityStatValue(max, 0, max));
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    public EntityStatValue get(int statIndex) {
        return values.get(statIndex);
    }

    public void setStatValue(int statIndex, float value) {
        EntityStatValue stat = values.get(statIndex);
        if (stat != null) {
            stat.set(value);
        }
    }

    public void maximizeStatValue(int statIndex) {
        EntityStatValue stat = values.get(statIndex);
        if (stat != null) {
            stat.set(stat.getMax());
        }
    }
}
