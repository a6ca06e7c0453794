// Stand-in for HelpChat's PlaceholderAPI for Hytale (at.helpch.placeholderapi.expansion.PlaceholderExpansion): a provider of %identifier_...% placeholders.
package at.helpch.placeholderapi.expansion;

import at.helpch.placeholderapi.PlaceholderAPI;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    // The value for params, or null to leave the placeholder as it is.
    public String onPlaceholderRequest(PlayerRef playerRef, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
