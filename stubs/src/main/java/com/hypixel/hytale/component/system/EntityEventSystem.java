// Stand-in for the Hytale server API (com.hypixel.hytale…): system called for each ECS event raised on a matching entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<ECS_TYPE, EventType> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    // Internal.
    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
            CommandBuffer<ECS_TYPE> commandBuffer, EventType event);

    public abstract Query<ECS_TYPE> getQuery();
}
