// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.inventory.ItemStack): an immutable stack of items
// (id, quantity, durability, quality, metadata); with* return changed copies.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import org.bson.BsonDocument;

public class ItemStack {
    public static final BuilderCodec<ItemStack> CODEC = BuilderCodec.builder(ItemStack.class, ItemStack::new)
            .append(new KeyedCodec<>("ItemId", new Codec<String>() { }), (s, v) -> s.itemId = v, s -> s.itemId).add()
            .append(new KeyedCodec<>("Quantity", new Codec<Integer>() { }), (s, v) -> s.quantity = v, s -> s.quantity).add()
            .append(new KeyedCodec<>("Durability", new Codec<Double>() { }), (s, v) -> s.durability = v, s -> s.durability).add()
            .append(new KeyedCodec<>("MaxDurability", new Codec<Double>() { }), (s, v) -> s.maxDurability = v, s -> s.maxDurability).add()
            .append(new KeyedCodec<>("Metadata", new Codec<BsonDocument>() { }), (s, v) -> s.metadata = v, s -> s.metadata).add()
            .build();

    // Fields are only written by the constructors and CODEC: the stack is immutable apart from the drop animation flag.
    private String itemId;
    private int quantity;
    private double durability;
    private double maxDurability;
    private int qualityIndex = Integer.MIN_VALUE;
    private BsonDocument metadata;
    private boolean overrideDroppedItemAnimation;

    private ItemStack() {
    }

    public ItemStack(String itemId) {
        this(itemId, 1);
    }

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.maxDurability = Item.getOrPlain(itemId).getMaxDurability();
        this.durability = this.maxDurability;
    }

    // qualityIndex Integer.MIN_VALUE = the item's own quality; metadata may be null.
    public ItemStack(String itemId, int quantity, double durability, double maxDurability, int qualityIndex, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.qualityIndex = qualityIndex;
        this.metadata = metadata;
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.quantity <= 0 || stack.itemId == null || "Empty".equals(stack.itemId);
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public int getQualityIndex() {
        return qualityIndex == Integer.MIN_VALUE ? getItem().getQualityIndex() : qualityIndex;
    }

    public Item getItem() {
        return Item.getOrPlain(itemId);
    }

    public boolean getOverrideDroppedItemAnimation() {
        return overrideDroppedItemAnimation;
    }

    public void setOverrideDroppedItemAnimation(boolean overrideDroppedItemAnimation) {
        this.overrideDroppedItemAnimation = overrideDroppedItemAnimation;
    }

    // A copy without the per-instance state (drop animation flag).
    public ItemStack cleanCopy() {
        return new ItemStack(itemId, quantity, durability, maxDurability, qualityIndex, metadata == null ? null : metadata.clone());
    }

    public ItemStack withQuantity(int quantity) {
        ItemStack copy = copy();
        copy.quantity = quantity;
        return copy;
    }

    public ItemStack withDurability(double durability) {
        ItemStack copy = copy();
        copy.durability = durability;
        return copy;
    }

    private ItemStack copy() {
        ItemStack copy = new ItemStack(itemId, quantity, durability, maxDurability, qualityIndex, metadata);
        copy.overrideDroppedItemAnimation = overrideDroppedItemAnimation;
        return copy;
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity + (maxDurability > 0 ? " (" + durability + "/" + maxDurability + ")" : "");
    }
}
