// Stand-in for the Hytale server API (com.hypixel.hytale…): handle to one entity of a store.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final int index;
    private volatile boolean valid = true;

    public Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    // Internal.
    public int getIndex() {
        return index;
    }

    // Internal.
    public void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref{" + index + (valid ? "" : ", invalid") + "}";
    }
}
