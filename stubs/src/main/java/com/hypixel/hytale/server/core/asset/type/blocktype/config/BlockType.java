// Stand-in for the Hytale server API (com.hypixel.hytale…): block types, from a small fixed table (index = block id).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.protocol.BlockMaterial;

public class BlockType {
    public static final String EMPTY = "Empty";
    private static final AssetMap<String, BlockType> ASSETS = new AssetMap<>();

    static {
        add(EMPTY, BlockMaterial.Empty);
        add("Rock_Stone", BlockMaterial.Solid);
        add("Grass", BlockMaterial.Solid);
        add("Wood", BlockMaterial.Solid);
        add("Glass", BlockMaterial.Solid);
        add("Water_Source", BlockMaterial.Empty);
        add("Lava_Source", BlockMaterial.Empty);
    }

    private final String id;
    private final BlockMaterial material;

    private BlockType(String id, BlockMaterial material) {
        this.id = id;
        this.material = material;
    }

    private static void add(String id, BlockMaterial material) {
        ASSETS.add(id, new BlockType(id, material));
    }

    public static AssetMap<String, BlockType> getAssetMap() {
        return ASSETS;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    // Internal.
    public String getId() {
        return id;
    }
}
