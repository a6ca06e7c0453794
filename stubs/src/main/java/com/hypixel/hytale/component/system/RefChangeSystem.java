// Stand-in for the Hytale server API (com.hypixel.hytale…): callbacks when one component is added, set or removed.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class RefChangeSystem<ECS_TYPE, T> implements ISystem<ECS_TYPE> {
    // Internal: the component type watched.
    public abstract ComponentType<ECS_TYPE, T> componentType();

    public abstract Query<ECS_TYPE> getQuery();

    public void onComponentAdded(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer) {
    }

    public void onComponentSet(Ref<ECS_TYPE> ref, T oldComponent, T newComponent, Store<ECS_TYPE> store,
            CommandBuffer<ECS_TYPE> commandBuffer) {
    }

    public void onComponentRemoved(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer) {
    }
}
