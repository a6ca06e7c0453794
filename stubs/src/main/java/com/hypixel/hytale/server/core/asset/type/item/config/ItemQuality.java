// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality): item qualities,
// from a small fixed table (index = quality index).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class ItemQuality {
    private static final AssetMap<String, ItemQuality> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {"Common", "Uncommon", "Rare", "Epic", "Legendary"}) {
            ASSETS.add(id, new ItemQuality(id));
        }
    }

    private final String id;

    private ItemQuality(String id) {
        this.id = id;
    }

    public static AssetMap<String, ItemQuality> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
