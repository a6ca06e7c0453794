// Stand-in for the Hytale server API (com.hypixel.hytale…): an entity's components detached from any store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS_TYPE> {
    private final Map<ComponentType<ECS_TYPE, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }

    // Internal.
    public Map<ComponentType<ECS_TYPE, ?>, Object> getComponents() {
        return components;
    }
}
