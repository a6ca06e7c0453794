// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer): an item
// container that tells listeners about every change of its contents.
package com.hypixel.hytale.server.core.inventory.container;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleItemContainer extends ItemContainer {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Boolean> notifying = ThreadLocal.withInitial(() -> false);

    public SimpleItemContainer(short capacity) {
        super(capacity);
    }

    // The listener runs after every change; changes the listener makes itself are not reported again.
    public void registerChangeEvent(Consumer<Object> listener) {
        listeners.add(listener);
    }

    @Override
    protected void changed() {
        if (notifying.get()) {
            return;
        }
        notifying.set(true);
        try {
            for (Consumer<Object> listener : listeners) {
                listener.accept(this);
            }
        } finally {
            notifying.set(false);
        }
    }
}
