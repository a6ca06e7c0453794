/*
 * Gson adapter that turns an ItemStack into a flat JSON object and back. serialize writes the id,
 * quantity, durability values and dropped-animation flag, and adds a qualityId only when the
 * stack's quality differs from its asset's. It also embeds the codec-encoded metadata as an
 * extended-JSON string. deserialize reads the same fields, maps qualityId back to an index through
 * readQuality, parses the metadata string and builds a new ItemStack.
 */
package de.rennetia.essentialsplus.features.server.kits.kit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.lang.reflect.Type;
import java.util.logging.Level;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public class ItemStackTypeAdapter implements JsonSerializer<ItemStack>, JsonDeserializer<ItemStack> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * EXTENDED mode keeps BSON type information in the string, so BsonDocument.parse in
     * deserialize can restore the same value types.
     */
    private static final JsonWriterSettings JSON_WRITER_SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.EXTENDED)
            .build();

    /** Key of the metadata field in the document produced by ItemStack's codec */
    private static final String METADATA_CODEC_KEY = "Metadata";

    @Override
    public JsonElement serialize(ItemStack src, Type typeOfSrc, JsonSerializationContext context) {
        // Null and empty stacks both become JSON null, which deserialize turns back into a null
        // ItemStack rather than an empty one.
        if (src == null || ItemStack.isEmpty(src)) {
            return JsonNull.INSTANCE;
        }

        JsonObject json = new JsonObject();
        json.addProperty("itemId", src.getItemId());
        json.addProperty("quantity", src.getQuantity());
        json.addProperty("durability", src.getDurability());
        json.addProperty("maxDurability", src.getMaxDurability());
        json.addProperty("overrideDroppedItemAnimation", src.getOverrideDroppedItemAnimation());

        // Persist a per-stack quality override only when the stack's quality differs from
        // that of its item asset. The quality is an index into the game's ItemQuality asset
        // map, so it is stored by its id rather than its index.
        writeQualityOverride(src, json);

        // Persist the stack's metadata as encoded by ItemStack's codec; missing or empty
        // metadata is skipped.
        BsonValue encodedMetadata = ItemStack.CODEC.encode(src, ExtraInfo.THREAD_LOCAL.get()).get(METADATA_CODEC_KEY);
        // Metadata is stored as a JSON string inside the object, not as a nested object, so
        // deserialize reads it back with getAsString.
        if (encodedMetadata instanceof BsonDocument metadata && !metadata.isEmpty()) {
            String metadataJson = metadata.toJson(JSON_WRITER_SETTINGS);
            json.addProperty("metadata", metadataJson);
        }

        return json;
    }

    @Override
    public ItemStack deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull()) {
            return null;
        }

        JsonObject jsonObject = json.getAsJsonObject();

        // itemId and quantity are read without a has() check, while the durability values default
        // to 0.0 when absent.
        String itemId = jsonObject.get("itemId").getAsString();
        int quantity = jsonObject.get("quantity").getAsInt();
        double durability = jsonObject.has("durability") ? jsonObject.get("durability").getAsDouble() : 0.0;
        double maxDurability = jsonObject.has("maxDurability") ? jsonObject.get("maxDurability").getAsDouble() : 0.0;

        // A missing quality or one whose id is not registered is not a failure: it is
        // normalised to "no override" (Integer.MIN_VALUE).
        int qualityIndex = readQuality(jsonObject, itemId);

        BsonDocument metadata = null;
        if (jsonObject.has("metadata") && !jsonObject.get("metadata").isJsonNull()) {
            // A metadata string that cannot be parsed is logged and dropped, so the stack still
            // loads, only without metadata.
            try {
                String metadataJson = jsonObject.get("metadata").getAsString();
                metadata = BsonDocument.parse(metadataJson);
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Failed to parse metadata for item " + itemId + ": " + e.getMessage());
            }
        }

        ItemStack itemStack = new ItemStack(itemId, quantity, durability, maxDurability, qualityIndex, metadata);

        // The dropped-animation flag is not a constructor parameter, so it is applied after
        // construction and only when the field is present.
        if (jsonObject.has("overrideDroppedItemAnimation")) {
            boolean override = jsonObject.get("overrideDroppedItemAnimation").getAsBoolean();
            itemStack.setOverrideDroppedItemAnimation(override);
        }

        return itemStack;
    }

    /**
     * Example: a stack reporting the same quality index as its item asset writes nothing. A stack
     * reporting another index writes that quality's id, or only logs a warning when the asset map
     * has no entry for the index.
     */
    private static void writeQualityOverride(ItemStack src, JsonObject json) {
        int stackQuality = src.getQualityIndex();

        // No override is stored when the stack reports the quality of its item asset.
        if (stackQuality == src.getItem().getQualityIndex()) {
            return;
        }

        ItemQuality quality = ItemQuality.getAssetMap().getAsset(stackQuality);
        if (quality == null) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Item " + src.getItemId() + " carries unknown quality index " + stackQuality + "; storing it without a quality override");
            return;
        }

        json.addProperty("qualityId", quality.getId());
    }

    /**
     * Returns Integer.MIN_VALUE both when no qualityId is stored and when getIndexOrDefault finds
     * no registered asset; only the second case logs a warning.
     */
    private static int readQuality(JsonObject jsonObject, String itemId) {
        if (!jsonObject.has("qualityId") || jsonObject.get("qualityId").isJsonNull()) {
            return Integer.MIN_VALUE;
        }

        String qualityId = jsonObject.get("qualityId").getAsString();
        int qualityIndex = ItemQuality.getAssetMap().getIndexOrDefault(qualityId, Integer.MIN_VALUE);

        if (qualityIndex == Integer.MIN_VALUE) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Unknown item quality '" + qualityId + "' for item " + itemId + "; falling back to the quality of the item asset");
        }

        return qualityIndex;
    }
}
