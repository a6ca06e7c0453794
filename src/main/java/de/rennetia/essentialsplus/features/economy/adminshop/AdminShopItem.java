package de.rennetia.essentialsplus.features.economy.adminshop;

import javax.annotation.Nonnull;

/**
 * Repräsentiert ein Item im Admin-Shop.
 */
public class AdminShopItem {
    
    private final String itemId;
    private final double buyPrice;
    private final double sellPrice;
    
    /**
     * Erstellt ein neues AdminShopItem.
     * 
     * @param itemId ID des Items
     * @param buyPrice Kaufpreis (0 = nicht kaufbar)
     * @param sellPrice Verkaufspreis (0 = nicht verkaufbar)
     */
    public AdminShopItem(@Nonnull String itemId, double buyPrice, double sellPrice) {
        this.itemId = itemId;
        this.buyPrice = Math.max(0, buyPrice);
        this.sellPrice = Math.max(0, sellPrice);
    }
    
    @Nonnull
    public String getItemId() {
        return itemId;
    }
    
    public double getBuyPrice() {
        return buyPrice;
    }
    
    public double getSellPrice() {
        return sellPrice;
    }
    
    /**
     * Prüft ob dieses Item zum Kauf verfügbar ist.
     */
    public boolean isBuyable() {
        return buyPrice > 0;
    }
    
    /**
     * Prüft ob dieses Item zum Verkauf verfügbar ist.
     */
    public boolean isSellable() {
        return sellPrice > 0;
    }
    
    /**
     * Prüft ob die Preiskonfiguration valide ist.
     * Verkaufspreis sollte niedriger oder gleich dem Kaufpreis sein.
     */
    public boolean isValidPriceConfiguration() {
        if (buyPrice > 0 && sellPrice > 0) {
            return sellPrice <= buyPrice; // Verkaufspreis <= Kaufpreis = valide
        }
        return true; // Nicht beide Preise gesetzt = valide
    }
}
