// Stand-in for the Hytale server API (com.hypixel.hytale…): index-based table of assets keyed by id.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetMap<K, T> {
    private final List<T> assets = new ArrayList<>();
    private final Map<K, Integer> indexes = new HashMap<>();

    // Internal: appends an asset and returns its index.
    public synchronized int add(K key, T asset) {
        assets.add(asset);
        indexes.put(key, assets.size() - 1);
        return assets.size() - 1;
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    // Internal: the asset with that id, or null.
    public synchronized T getAsset(K key) {
        Integer index = indexes.get(key);
        return index == null ? null : assets.get(index);
    }

    public synchronized int getIndexOrDefault(K key, int defaultValue) {
        return indexes.getOrDefault(key, defaultValue);
    }
}
