// Stand-in for the Hytale server API (com.hypixel.hytale…): systems registered for every store of one ECS type.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<ECS_TYPE> {
    private final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }

    // Internal.
    public List<ISystem<ECS_TYPE>> getSystems() {
        return systems;
    }

    // Internal: drops every system (a fresh server in the same process).
    public void clear() {
        systems.clear();
    }
}
