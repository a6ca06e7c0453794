// Stand-in for the Hytale server API (com.hypixel.hytale…): one stat value with its range.
package com.hypixel.hytale.server.core.modules.entitystats;

public class EntityStatValue {
    private final float min;
    private final float max;
    private volatile float value;

    public EntityStatValue(float value, float min, float max) {
        this.min = min;
        this.max = max;
        set(value);
    }

    public float get() {
        return value;
    }

    // Internal.
    public float getMax() {
        return max;
    }

    // Internal: clamps to the range.
    public void set(float value) {
        this.value = Math.max(min, Math.min(max, value));
    }
}
