// Stand-in for HelpChat's PlaceholderAPI for Hytale (at.helpch.placeholderapi.PlaceholderAPI): resolves %identifier_params% and {identifier_params} through registered expansions.
package at.helpch.placeholderapi;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderAPI {

    private static final Pattern PERCENT = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Pattern BRACKET = Pattern.compile("\\{([^{}_\\s]+)_([^{}]*)}");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(PlayerRef player, String text) {
        return resolve(PERCENT, player, text);
    }

    public static String setBracketPlaceholders(PlayerRef player, String text) {
        return resolve(BRACKET, player, text);
    }

    // Internal: an expansion with the same identifier (any case) replaces the previous one.
    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    // Internal.
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }

    private static String resolve(Pattern pattern, PlayerRef player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
