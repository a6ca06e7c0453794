// Stand-in for the Hytale server API (com.hypixel.hytale…): fluids (index 0 = none); a fluid block type has the fluid's id.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class Fluid {
    private static final AssetMap<String, Fluid> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {"Empty", "Water_Source", "Lava_Source"}) {
            ASSETS.add(id, new Fluid(id));
        }
    }

    private final String id;

    private Fluid(String id) {
        this.id = id;
    }

    public static AssetMap<String, Fluid> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
