// Stand-in for VaultUnlocked's API (net.cfh.vault.VaultUnlockedServicesManager): keeps the registered economy provider.
package net.cfh.vault;

import net.milkbowl.vault2.economy.Economy;

public class VaultUnlockedServicesManager {

    private static final VaultUnlockedServicesManager INSTANCE = new VaultUnlockedServicesManager();

    private volatile Economy economy;

    private VaultUnlockedServicesManager() {
    }

    public static VaultUnlockedServicesManager get() {
        return INSTANCE;
    }

    // Registers the provider (the plug-in calls this by reflection).
    public void economy(Economy provider) {
        this.economy = provider;
    }

    // The registered provider, or null.
    public Economy economyObj() {
        return economy;
    }
}
