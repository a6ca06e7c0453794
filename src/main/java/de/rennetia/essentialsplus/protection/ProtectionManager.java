package de.rennetia.essentialsplus.protection;

import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Protection Manager - handles all active protections.
 */
public class ProtectionManager {
    private final List<Protection> protections = new ArrayList<>();
    private SpawnProtection spawnProtection = null;
    
    /**
     * Initialize protections from config.
     */
    public void initialize() {
        protections.clear();
        spawnProtection = null;
        
        ConfigManager config = EssentialsPlus.getConfigManager();
        if (config == null) {
            return;
        }

        ConfigManager.ProtectionConfig protectionConfig = config.getProtections();
        if (protectionConfig == null || !protectionConfig.isEnabled()) {
            return;
        }

        // Initialize spawn protection
        ConfigManager.ProtectionConfig.SpawnProtectionConfig spawnConfig = protectionConfig.getSpawn();
        if (spawnConfig != null && spawnConfig.isEnabled()) {
            int radius = spawnConfig.getRadius();
            if (radius > 0) {
                spawnProtection = new SpawnProtection(radius);
                protections.add(spawnProtection);
            }
        }
    }
    
    /**
     * Reload protections.
     */
    public void reload() {
        initialize();
    }
    
    /**
     * Get the first protection covering a position, or null if none.
     */
    @Nullable
    public Protection getProtectionAt(@Nonnull World world, int x, int y, int z) {
        for (Protection protection : protections) {
            if (protection.isProtected(world, x, y, z)) {
                return protection;
            }
        }
        return null;
    }

    /**
     * Get the first protection covering a position (with double coordinates), or null if none.
     */
    @Nullable
    public Protection getProtectionAt(@Nonnull World world, double x, double y, double z) {
        for (Protection protection : protections) {
            if (protection.isProtected(world, (int) x, (int) y, (int) z)) {
                return protection;
            }
        }
        return null;
    }

    /**
     * Check if a position is protected.
     */
    public boolean isProtected(@Nonnull World world, int x, int y, int z) {
        return getProtectionAt(world, x, y, z) != null;
    }
    
    /**
     * Get all active protections.
     */
    @Nonnull
    public List<Protection> getProtections() {
        return new ArrayList<>(protections);
    }
    
    /**
     * Get spawn protection.
     */
    @Nullable
    public SpawnProtection getSpawnProtection() {
        return spawnProtection;
    }
}
