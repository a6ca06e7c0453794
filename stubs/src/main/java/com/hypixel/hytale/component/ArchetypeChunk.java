// Stand-in for the Hytale server API (com.hypixel.hytale…): the entities a system callback is run for.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(Store<ECS_TYPE> store, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }
}
