// Stand-in for the Hytale server API (com.hypixel.hytale…): the components of every entity of one world's store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final ComponentRegistry<ECS_TYPE> registry;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new ConcurrentHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger();
    private final CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>();

    // Internal: registry may be null (no systems).
    public Store(ECS_TYPE externalData, ComponentRegistry<ECS_TYPE> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) resources.get(type);
    }

    // Internal.
    public <T> void putResource(ResourceType<ECS_TYPE, T> type, T resource) {
        resources.put(type, resource);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = ref == null ? null : entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        putComponent(ref, type, component);
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = components(ref);
        Object old = components.put(type, component);
        changed(ref, type, old, component);
        if (component instanceof Teleport teleport && externalData instanceof EntityStore entityStore) {
            @SuppressWarnings("unchecked")
            Store<EntityStore> self = (Store<EntityStore>) this;
            @SuppressWarnings("unchecked")
            Ref<EntityStore> entity = (Ref<EntityStore>) ref;
            entityStore.getWorld().execute(() -> standin.Host.applyTeleport(self, entity, teleport));
        }
    }

    public <T> void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        tryRemoveComponent(ref, type);
    }

    public <T> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        Object old = components == null ? null : components.remove(type);
        if (old == null) {
            return false;
        }
        changed(ref, type, old, null);
        return true;
    }

    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return new Archetype<>(components == null ? Set.of() : components.keySet());
    }

    // Internal: a new entity without components.
    public Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex.getAndIncrement());
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    // Internal: a new entity with the holder's components (no system is called).
    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder) {
        Ref<ECS_TYPE> ref = addEntity();
        entities.get(ref).putAll(holder.getComponents());
        return ref;
    }

    // Internal: removes the entity (no system is called), invalidates its ref and returns its components.
    public Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref) {
        Holder<ECS_TYPE> holder = new Holder<>();
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.remove(ref);
        if (components != null) {
            holder.getComponents().putAll(components);
        }
        ref.invalidate();
        return holder;
    }

    // Internal: every entity, oldest first.
    public List<Ref<ECS_TYPE>> getRefs() {
        List<Ref<ECS_TYPE>> refs = new ArrayList<>(entities.keySet());
        refs.sort(Comparator.comparingInt(Ref::getIndex));
        return refs;
    }

    // Internal: raises an ECS event on the entity: every matching EntityEventSystem for its class handles it.
    @SuppressWarnings("unchecked")
    public <E> E invoke(Ref<ECS_TYPE> ref, E event) {
        if (registry == null) {
            return event;
        }
        ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(this, List.of(ref));
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof EntityEventSystem<ECS_TYPE, ?> eventSystem && eventSystem.getEventType().isInstance(event)
                    && matches(eventSystem.getQuery(), ref)) {
                try {
                    ((EntityEventSystem<ECS_TYPE, Object>) eventSystem).handle(0, chunk, this, commandBuffer, event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return event;
    }

    private Map<ComponentType<ECS_TYPE, ?>, Object> components(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        if (components == null || !ref.isValid()) {
            throw new IllegalStateException("Invalid entity reference: " + ref);
        }
        return components;
    }

    private boolean matches(Query<ECS_TYPE> query, Ref<ECS_TYPE> ref) {
        return query == null || query.test(this, ref);
    }

    @SuppressWarnings("unchecked")
    private void changed(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type, Object old, Object now) {
        if (registry == null) {
            return;
        }
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefChangeSystem<ECS_TYPE, ?> changeSystem && changeSystem.componentType() == type
                    && matches(changeSystem.getQuery(), ref)) {
                RefChangeSystem<ECS_TYPE, Object> callback = (RefChangeSystem<ECS_TYPE, Object>) changeSystem;
                try {
                    if (old == null) {
                        callback.onComponentAdded(ref, now, this, commandBuffer);
                    } else if (now == null) {
                        callback.onComponentRemoved(ref, old, this, commandBuffer);
                    } else {
                        callback.onComponentSet(ref, old, now, this, commandBuffer);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
