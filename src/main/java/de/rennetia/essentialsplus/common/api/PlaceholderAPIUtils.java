package de.rennetia.essentialsplus.common.api;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for graceful PlaceholderAPI integration
 * Only uses PlaceholderAPI if it's available
 */
public class PlaceholderAPIUtils {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static boolean checked = false;
    private static boolean available = false;

    /**
     * Check if PlaceholderAPI plugin is present and enabled
     * @return true if PlaceholderAPI is available
     */
    public static boolean isAvailable() {
        if (checked) {
            return available;
        }
        
        checked = true;
        
        // Get the PlaceholderAPI plugin by identifier
        PluginIdentifier targetPlugin = new PluginIdentifier("HelpChat", "PlaceholderAPI");
        PluginBase plugin = PluginManager.get().getPlugin(targetPlugin);
        
        if (plugin == null) {
            available = false;
            return available;
        }
        
        // Check if PlaceholderAPI is enabled via isEnabled()
        available = plugin.isEnabled();
        
        return available;
    }

    /**
     * Resolve PlaceholderAPI placeholders in a string
     * Returns the original string if PlaceholderAPI is not available
     * @param text Text containing placeholders
     * @param playerRef PlayerRef for placeholder resolution
     * @return Resolved text or original if PlaceholderAPI unavailable
     */
    @Nonnull
    public static String resolvePlaceholders(@Nullable String text, @Nonnull PlayerRef playerRef) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (!isAvailable()) {
            return text;
        }

        // First resolve bracket placeholders
        text = at.helpch.placeholderapi.PlaceholderAPI.setBracketPlaceholders(playerRef, text);
        
        // Then resolve normal placeholders
        text = at.helpch.placeholderapi.PlaceholderAPI.setPlaceholders(playerRef, text);
        
        LOGGER.at(Level.FINE).log("Resolving placeholders for player: " + text);

        return text;
    }
}
