// Stand-in for the Hytale server API (com.hypixel.hytale…): the set of component types an entity has.
package com.hypixel.hytale.component;

import java.util.Set;

public class Archetype<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    public Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = Set.copyOf(types);
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return types.contains(type);
    }
}
