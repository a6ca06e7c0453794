/*
 * Reports whether the VaultUnlocked plugin is loaded and enabled. It looks the plugin up once and
 * caches the answer in static fields for all later calls.
 */
package de.rennetia.essentialsplus.common.api;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;

public class VaultUnlockedUtil {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static boolean checked = false;
    private static boolean available = false;

    public static boolean isAvailable() {
        if (checked) return available;
        // Set before the lookup, so the first answer is reused for the rest of the run, even if
        // the plugin is enabled afterwards.
        checked = true;

        PluginIdentifier targetPlugin = new PluginIdentifier(
                "TheNewEconomy", "VaultUnlocked"
        );

        PluginBase plugin = PluginManager.get().getPlugin(targetPlugin);

        if (plugin == null) {
            available = false;
            return available;
        }

        available = plugin.isEnabled();
        return available;
    }
}
