// Stand-in for the Hytale server API (com.hypixel.hytale.event.EventBus): listeners per exact event class, called synchronously in registration order.
package com.hypixel.hytale.event;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

public class EventBus {

    private static final HytaleLogger LOGGER = HytaleLogger.get("EventBus");

    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    // Internal: used by EventRegistry.registerGlobal.
    public <E> void register(Class<E> eventClass, Consumer<E> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    // Internal: used when a plug-in's registry is shut down.
    public <E> void unregister(Class<E> eventClass, Consumer<E> listener) {
        List<Consumer<?>> list = listeners.get(eventClass);
        if (list != null) {
            list.remove(listener);
        }
    }

    public <E> IEventDispatcher<E, E> dispatchFor(Class<E> eventClass) {
        return new IEventDispatcher<>() {
            @Override
            public boolean hasListener() {
                List<Consumer<?>> list = listeners.get(eventClass);
                return list != null && !list.isEmpty();
            }

            @Override
            @SuppressWarnings("unchecked")
            public E dispatch(E event) {
                List<Consumer<?>> list = listeners.get(eventClass);
                if (list == null) {
                    return event;
                }
                for (Consumer<?> listener : list) {
                    try {
                        ((Consumer<E>) listener).accept(event);
                    } catch (RuntimeException e) {
                        LOGGER.at(Level.SEVERE).withCause(e).log("Listener for " + eventClass.getSimpleName() + " failed");
                    }
                }
                return event;
            }
        };
    }
}
