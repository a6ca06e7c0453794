// Stand-in for the Hytale server API (com.hypixel.hytale.event.EventRegistry): a plug-in's listener registrations on the server's event bus.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {

    private final EventBus bus;
    private final List<Runnable> unregisters = new CopyOnWriteArrayList<>();

    public EventRegistry(EventBus bus) {
        this.bus = bus;
    }

    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> listener) {
        bus.register(eventClass, listener);
        unregisters.add(() -> bus.unregister(eventClass, listener));
    }

    // Internal: drops every listener registered through this registry (plug-in shutdown).
    public void shutdown() {
        for (Runnable unregister : unregisters) {
            unregister.run();
        }
        unregisters.clear();
    }
}
