package de.rennetia.essentialsplus.features.economy.adminshop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Verwaltet Items im Admin-Shop.
 * Speichert Item-Daten mit Kauf- und Verkaufspreisen.
 */
public class AdminShopManager {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String SHOP_FILE = "adminshop.json";
    
    private final File dataDirectory;
    private final File shopFile;
    private final Gson gson;
    private final Map<String, AdminShopItem> shopItems;
    
    /**
     * Erstellt einen neuen AdminShopManager.
     * 
     * @param dataDirectory Verzeichnis für Shop-Daten
     */
    public AdminShopManager(@Nonnull File dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.shopFile = new File(dataDirectory, SHOP_FILE);
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.shopItems = new ConcurrentHashMap<>();
        
        loadShop();
        LOGGER.at(Level.INFO).log("[EssentialsPlus] AdminShopManager initialized with " + shopItems.size() + " items");
    }
    
    /**
     * Fügt ein Item zum Admin-Shop hinzu.
     * 
     * @param item Das AdminShopItem
     * @return true wenn erfolgreich, false bei Fehler
     */
    public boolean addItem(@Nonnull AdminShopItem item) {
        shopItems.put(item.getItemId(), item);
        return saveShop();
    }
    
    /**
     * Entfernt ein Item aus dem Admin-Shop.
     * 
     * @param itemId ID des Items
     * @return true wenn erfolgreich entfernt, false wenn nicht gefunden
     */
    public boolean removeItem(@Nonnull String itemId) {
        AdminShopItem removed = shopItems.remove(itemId);
        if (removed != null) {
            saveShop();
            return true;
        }
        return false;
    }
    
    /**
     * Holt ein Item aus dem Shop.
     * 
     * @param itemId ID des Items
     * @return AdminShopItem oder null wenn nicht vorhanden
     */
    @Nullable
    public AdminShopItem getItem(@Nonnull String itemId) {
        return shopItems.get(itemId);
    }
    
    /**
     * Prüft ob ein Item im Shop existiert.
     * 
     * @param itemId ID des Items
     * @return true wenn vorhanden
     */
    public boolean hasItem(@Nonnull String itemId) {
        return shopItems.containsKey(itemId);
    }
    
    /**
     * Gibt alle Shop-Items zurück.
     * 
     * @return Unveränderliche Map aller Items
     */
    @Nonnull
    public Map<String, AdminShopItem> getAllItems() {
        return Collections.unmodifiableMap(shopItems);
    }
    
    /**
     * Gibt alle Shop-Items alphabetisch sortiert zurück.
     * 
     * @return Sortierte Liste
     */
    @Nonnull
    public List<AdminShopItem> getSortedItems() {
        List<AdminShopItem> items = new ArrayList<>(shopItems.values());
        items.sort(Comparator.comparing(AdminShopItem::getItemId));
        return items;
    }
    
    /**
     * Gibt die Anzahl der Items im Shop zurück.
     * 
     * @return Anzahl der Items
     */
    public int getItemCount() {
        return shopItems.size();
    }
    
    /**
     * Lädt den Shop aus der Datei.
     */
    private void loadShop() {
        if (!shopFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Admin shop file not found, creating new shop");
            return;
        }
        
        try (FileReader reader = new FileReader(shopFile)) {
            Type type = new TypeToken<Map<String, ShopItemData>>(){}.getType();
            Map<String, ShopItemData> data = gson.fromJson(reader, type);
            
            if (data != null) {
                for (Map.Entry<String, ShopItemData> entry : data.entrySet()) {
                    ShopItemData itemData = entry.getValue();
                    AdminShopItem item = new AdminShopItem(
                        entry.getKey(),
                        itemData.buyPrice,
                        itemData.sellPrice
                    );
                    shopItems.put(entry.getKey(), item);
                }
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded " + shopItems.size() + " items from admin shop");
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load admin shop: " + e.getMessage());
        }
    }
    
    /**
     * Speichert den Shop in die Datei.
     * 
     * @return true wenn erfolgreich
     */
    private boolean saveShop() {
        try {
            if (!shopFile.getParentFile().exists()) {
                shopFile.getParentFile().mkdirs();
            }
            
            Map<String, ShopItemData> data = new HashMap<>();
            for (Map.Entry<String, AdminShopItem> entry : shopItems.entrySet()) {
                AdminShopItem item = entry.getValue();
                data.put(entry.getKey(), new ShopItemData(item.getBuyPrice(), item.getSellPrice()));
            }
            
            try (FileWriter writer = new FileWriter(shopFile)) {
                gson.toJson(data, writer);
            }
            return true;
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save admin shop: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Internes Datenobjekt für die Serialisierung.
     */
    private static class ShopItemData {
        private final double buyPrice;
        private final double sellPrice;
        
        public ShopItemData(double buyPrice, double sellPrice) {
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
        }
    }
}
