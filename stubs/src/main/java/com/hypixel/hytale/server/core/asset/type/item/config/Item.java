// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.asset.type.item.config.Item): item types, from a
// small fixed table (max stack, max durability, quality).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class Item {
    private static final AssetMap<String, Item> ASSETS = new AssetMap<>();

    static {
        add(new Item("Weapon_Sword_Iron", 1, 200, 1));
        add(new Item("Tool_Pickaxe_Iron", 1, 300, 1));
        add(new Item("Ingredient_Stick", 100, 0, 0));
        add(new Item("Rock_Stone", 100, 0, 0));
        add(new Item("Food_Bread", 25, 0, 0));
        add(new Item("Plant_Fruit_Apple", 25, 0, 0));
    }

    private final String id;
    private final int maxStack;
    private final double maxDurability;
    private final int qualityIndex;

    private Item(String id, int maxStack, double maxDurability, int qualityIndex) {
        this.id = id;
        this.maxStack = maxStack;
        this.maxDurability = maxDurability;
        this.qualityIndex = qualityIndex;
    }

    private static void add(Item item) {
        ASSETS.add(item.id, item);
    }

    public static AssetMap<String, Item> getAssetMap() {
        return ASSETS;
    }

    // Stand-in internal: the item of that id; an id missing from the table gets a plain item (stack 100, no durability).
    public static Item getOrPlain(String id) {
        Item item = ASSETS.getAsset(id);
        return item != null ? item : new Item(id, 100, 0, 0);
    }

    public String getId() {
        return id;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public String getTranslationKey() {
        return "server.items." + id + ".name";
    }

    // Stand-in internal.
    public double getMaxDurability() {
        return maxDurability;
    }
}
