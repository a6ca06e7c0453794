// Stand-in for the Hytale server API (com.hypixel.hytale…): damage causes, from a small fixed table.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class DamageCause {
    private static final String DEFAULT = "Physical";
    private static final AssetMap<String, DamageCause> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {DEFAULT, "Fall", "Drowning", "Fire", "Suffocation", "OutOfWorld", "Command"}) {
            ASSETS.add(id, new DamageCause(id));
        }
    }

    private final String id;

    private DamageCause(String id) {
        this.id = id;
    }

    public static AssetMap<String, DamageCause> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
