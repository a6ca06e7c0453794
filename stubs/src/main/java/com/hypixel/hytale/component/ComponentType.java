// Stand-in for the Hytale server API (com.hypixel.hytale…): identity key of a component class; as a query, "has it".
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    private final Class<T> type;

    public ComponentType(Class<T> type) {
        this.type = type;
    }

    public void validate() {
    }

    @Override
    public boolean test(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) {
        return store.getComponent(ref, this) != null;
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
