package de.rennetia.essentialsplus.core.languages;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.awt.Color;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A centralized utility class for handling message formatting, colored text, and placeholder replacement
 * in the EssentialsPlus plugin. This class consolidates all message-related functionality to reduce redundancy
 * and provide a single point of control for message handling.
 * 
 * <p>Key features:</p>
 * <ul>
 *   <li>Colored text support using <color></color> tags</li>
 *   <li>Gradient support using <gradient></gradient> tags</li>
 *   <li>Placeholder replacement with player and server information</li>
 *   <li>Consistent message formatting across the entire plugin</li>
 *   <li>Multi-language support for player messages</li>
 * </ul>
 * 
 * <p>Supported placeholders:</p>
 * <ul>
 *   <li>{player} - Player's name</li>
 *   <li>{realname} - Player's original name</li>
 *   <li>{nickname} - Player's nickname</li>
 *   <li>{uuid} - Player's UUID</li>
 *   <li>{world} - Current world name</li>
 *   <li>{x}, {y}, {z} - Player's coordinates</li>
 *   <li>{time} - Current time</li>
 *   <li>{date} - Current date</li>
 *   <li>{language} - Player's language code</li>
 *   <li>{group} - Player's group</li>
 *   <li>{prefix} - Player's group prefix</li>
 *   <li>{suffix} - Player's group suffix</li>
 *   <li>{tag} - Player's group tag</li>
 *   <li>{displayName} - Player's full display name (prefix + username + suffix)</li>
 * </ul>
 * 
 * <p>The class provides multiple overload methods to support different use cases:</p>
 * <ul>
 *   <li>For CommandSender (players and console)</li>
 *   <li>For PlayerRef (online players)</li>
 *   <li>With and without placeholder support</li>
 *   <li>With multi-language support (automatically detects player language)</li>
 * </ul>
 * 
 * <p>Most methods prefix the message with the plugin tag, except the "WithoutTag" variants.</p>
 */
public final class MessageUtils {
    
    /**
     * Fixed plugin tag used by the old-tag message format.
     * Format: gradient tag wrapping the plugin name.
     */
    public static final String PLUGIN_TAG = "<bold><gradient:#e89d1f:#e4e95d:#e89d1f>[EssentialsPlus]</gradient></bold> ";
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    
    // Predefined colors for consistent styling
    private static final Color TEXT_COLOR = new Color(255, 251, 224);
    
    /**
     * Private constructor to prevent instantiation.
     * This is a utility class with only static methods.
     */
    private MessageUtils() {
        // Thrown so that even reflective instantiation fails, since the class only holds static
        // methods.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
    
    // BASIC SENDING METHODS (WITHOUT TRANSLATION)
    
    /**
     * Sends a raw message to a command sender with colored text parsing.
     * 
     * @param sender The command sender (player or console)
     * @param text The raw message text
     */
    public static void sendRaw(@Nonnull CommandSender sender, @Nonnull String text) {
        // The @Nonnull annotations are not enforced at runtime, so a null sender or text is
        // dropped silently instead of throwing.
        if (sender == null || text == null) {
            return;
        }
        // The language here only selects the localized plugin tag. The text itself is sent as
        // given, with no placeholder resolution, unlike the PlayerRef overload of sendRaw.
        String language = getLanguageCode(sender);
        sender.sendMessage(createFormattedMessage(text, language));
    }
        /**
     * Sends a raw message to a command sender with old tag format.
     * 
     * @param sender The command sender (player or console)
     * @param text The raw message text
     */
    public static void sendRawWithOldTag(@Nonnull CommandSender sender, @Nonnull String text) {
        if (sender == null || text == null) {
            return;
        }
        String language = getLanguageCode(sender);
        // The language is passed along but not used. The old-tag format always puts the fixed
        // PLUGIN_TAG in front, whatever the sender's language.
        sender.sendMessage(createFormattedMessageWithOldTag(text, language));
    }
    
    /**
     * Sends a raw message to a command sender with custom placeholder replacement.
     * 
     * @param sender The command sender (player or console)
     * @param text The raw message text
     * @param placeholders Map of placeholder keys to values for replacement (e.g., "{player}": "John")
     */
    public static void sendRaw(@Nonnull CommandSender sender, @Nonnull String text, @Nonnull Map<String, String> placeholders) {
        if (sender == null || text == null || placeholders == null) {
            return;
        }
        String language = getLanguageCode(sender);
        // Placeholders are replaced before the color markup is parsed, so a placeholder value that
        // contains color or gradient tags is rendered as markup rather than shown as plain text.
        String processedText = replacePlaceholders(text, sender, placeholders);
        sender.sendMessage(createFormattedMessage(processedText, language));
    }
    

    
    /**
     * Sends a raw message to a command sender without the plugin tag.
     * 
     * @param sender The command sender (player or console)
     * @param text The raw message text
     */
    public static void sendRawWithoutTag(@Nonnull CommandSender sender, @Nonnull String text) {
        if (sender == null || text == null) {
            return;
        }
        // No placeholder resolution happens in this overload, so a {player} or {x} in the text
        // reaches the sender unchanged.
        sender.sendMessage(createFormattedMessageWithoutTag(text));
    }
    
    /**
     * Sends a raw message to a command sender with custom placeholder replacement 
     * but without the plugin tag.
     * 
     * @param sender The command sender (player or console)
     * @param text The raw message text
     * @param placeholders Map of placeholder keys to values for replacement
     */
    public static void sendRawWithoutTag(@Nonnull CommandSender sender, @Nonnull String text, @Nonnull Map<String, String> placeholders) {
        // Unlike the other overloads, a null placeholder map gets through this check. It is handed
        // on as null, so a player still gets the built-in placeholders and the console gets the
        // text unchanged.
        if (sender == null || text == null) {
            return;
        }
        String processedText = replacePlaceholders(text, sender, placeholders);
        sender.sendMessage(createFormattedMessageWithoutTag(processedText));
    }
    
    // BASIC SENDING METHODS (WITH TRANSLATION)
    
    /**
     * Sends a translated message to a command sender with colored text parsing and placeholder replacement.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     */
    public static void sendTranslated(@Nonnull CommandSender sender, @Nonnull String key) {
        if (sender == null || key == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        // Apply placeholders from the sender's context
        String processedText = replacePlaceholders(text, sender, null);
        sender.sendMessage(createFormattedMessage(processedText, language));
    }
    
    /**
     * Sends a translated message to a command sender with old tag format.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     */
    public static void sendTranslatedWithOldTag(@Nonnull CommandSender sender, @Nonnull String key) {
        if (sender == null || key == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        // Apply placeholders from the sender's context
        String processedText = replacePlaceholders(text, sender, null);
        sender.sendMessage(createFormattedMessageWithOldTag(processedText, language));
    }
    
    /**
     * Sends a translated message to a command sender with custom placeholder replacement.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement (e.g., "{player}": "John")
     */
    public static void sendTranslated(@Nonnull CommandSender sender, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (sender == null || key == null || placeholders == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, sender, placeholders);
        sender.sendMessage(createFormattedMessage(processedText, language));
    }
    
    /**
     * Sends a translated message to a command sender with custom placeholder replacement 
     * and old tag format.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement
     */
    public static void sendTranslatedWithOldTag(@Nonnull CommandSender sender, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (sender == null || key == null || placeholders == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, sender, placeholders);
        sender.sendMessage(createFormattedMessageWithOldTag(processedText, language));
    }
    
    /**
     * Sends a translated message to a command sender without the plugin tag.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     */
    public static void sendTranslatedWithoutTag(@Nonnull CommandSender sender, @Nonnull String key) {
        if (sender == null || key == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, sender, null);
        sender.sendMessage(createFormattedMessageWithoutTag(processedText));
    }
    
    /**
     * Sends a translated message to a command sender with custom placeholder replacement 
     * but without the plugin tag.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement
     */
    public static void sendTranslatedWithoutTag(@Nonnull CommandSender sender, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (sender == null || key == null || placeholders == null) {
            return;
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, sender, placeholders);
        sender.sendMessage(createFormattedMessageWithoutTag(processedText));
    }
    
    /**
     * Gets a translated message with placeholders replaced, without sending it.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     * @return The translated message with placeholders replaced
     */
    public static String getTranslated(@Nonnull CommandSender sender, @Nonnull String key) {
        if (sender == null || key == null) {
            // The CommandSender variants return an empty string on null input, while the PlayerRef
            // variants return the key itself.
            return "";
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        return replacePlaceholders(text, sender, null);
    }
    
    /**
     * Gets a translated message with custom placeholders replaced, without sending it.
     * Uses the sender's language preference or default language.
     * 
     * @param sender The command sender (player or console)
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement
     * @return The translated message with placeholders replaced
     */
    public static String getTranslated(@Nonnull CommandSender sender, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (sender == null || key == null || placeholders == null) {
            return "";
        }
        String language = getLanguageCode(sender);
        String text = Languages.getMessage(key, language);
        return replacePlaceholders(text, sender, placeholders);
    }
    
    // PLAYER REFERENCE BASIC METHODS (WITHOUT TRANSLATION)
    
    /**
     * Sends a raw message to a player with colored text parsing and placeholder replacement.
     * 
     * @param player The player to send the message to
     * @param text The raw message text
     */
    public static void sendRaw(@Nonnull PlayerRef player, @Nonnull String text) {
        if (player == null || text == null) {
            return;
        }
        String language = getLanguageCode(player);
        // Unlike the CommandSender overload, the player's own placeholders such as {player},
        // {world} and {x} are resolved here before formatting.
        String processedText = replacePlaceholders(text, player, null);
        player.sendMessage(createFormattedMessage(processedText, language));
    }
    
    /**
     * Sends a raw message to a player with custom placeholder replacement.
     * 
     * @param player The player to send the message to
     * @param text The raw message text
     * @param placeholders Map of placeholder keys to values for replacement (e.g., "{player}": "John")
     */
    public static void sendRaw(@Nonnull PlayerRef player, @Nonnull String text, @Nonnull Map<String, String> placeholders) {
        if (player == null || text == null || placeholders == null) {
            return;
        }
        String language = getLanguageCode(player);
        String processedText = replacePlaceholders(text, player, placeholders);
        player.sendMessage(createFormattedMessage(processedText, language));
    }
    
    // PLAYER REFERENCE BASIC METHODS (WITH TRANSLATION)
    
    /**
     * Sends a translated message to a player with colored text parsing and placeholder replacement.
     * Uses the player's language preference.
     * 
     * @param player The player to send the message to
     * @param key The translation key
     */
    public static void sendTranslated(@Nonnull PlayerRef player, @Nonnull String key) {
        if (player == null || key == null) {
            return;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        // Apply placeholders from player's context
        String processedText = replacePlaceholders(text, player, null);
        player.sendMessage(createFormattedMessage(processedText, language));
    }
    

    
    /**
     * Sends a translated message to a player with custom placeholder replacement.
     * Uses the player's language preference.
     * 
     * @param player The player to send the message to
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement (e.g., "{player}": "John")
     */
    public static void sendTranslated(@Nonnull PlayerRef player, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (player == null || key == null || placeholders == null) {
            return;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, player, placeholders);
        player.sendMessage(createFormattedMessage(processedText, language));
    }
    

    
    /**
     * Sends a translated message to a player with old tag format.
     * Uses the player's language preference.
     * 
     * @param player The player to send the message to
     * @param key The translation key
     */
    public static void sendTranslatedWithOldTag(@Nonnull PlayerRef player, @Nonnull String key) {
        if (player == null || key == null) {
            return;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        // Apply placeholders from player's context
        String processedText = replacePlaceholders(text, player, null);
        player.sendMessage(createFormattedMessageWithOldTag(processedText, language));
    }
        /**
     * Sends a translated message to a player with custom placeholder replacement 
     * and old tag format.
     * Uses the player's language preference.
     * 
     * @param player The player to send the message to
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement
     */
    public static void sendTranslatedWithOldTag(@Nonnull PlayerRef player, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (player == null || key == null || placeholders == null) {
            return;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        String processedText = replacePlaceholders(text, player, placeholders);
        player.sendMessage(createFormattedMessageWithOldTag(processedText, language));
    }
    

    
    /**
     * Broadcasts a translated message to all players in all worlds.
     * Each player receives the message in their preferred language.
     * 
     * @param key The translation key
     */
    public static void broadcastTranslated(@Nonnull String key) {
        // Returns as soon as one task per world is queued. Players are read and messaged later,
        // each on its own world's thread. This overload resolves no placeholders at all, so any
        // {player} in the translation reaches every player unchanged.
        Universe.get().getWorlds().values().forEach(world -> {
            world.execute(() -> {
                world.getPlayerRefs().forEach(player -> {
                    String language = player.getLanguage();
                    // The text is looked up per player, so one broadcast can send a different
                    // translation to each player.
                    String text = Languages.getMessage(key, language);
                    player.sendMessage(createFormattedMessage(text, language));
                });
            });
        });
    }
    
    /**
     * Broadcasts a translated message with placeholder replacement to all players in all worlds.
     * Each player receives the message in their preferred language with placeholders resolved.
     * 
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement (e.g., "{player}": "Admin")
     */
    public static void broadcastTranslated(@Nonnull String key, @Nonnull Map<String, String> placeholders) {
        Universe.get().getWorlds().values().forEach(world -> {
            world.execute(() -> {
                world.getPlayerRefs().forEach(player -> {
                    String language = player.getLanguage();
                    String text = Languages.getMessage(key, language);
                    // This runs on the thread of the world that lists the player, so the resolver
                    // normally takes its direct path and does not block on a latch.
                    String processedText = replacePlaceholders(text, player, placeholders);
                    player.sendMessage(createFormattedMessage(processedText, language));
                });
            });
        });
    }
    
    /**
     * Gets a translated message with placeholders replaced, without sending it.
     * Uses the player's language preference.
     * 
     * @param player The player
     * @param key The translation key
     * @return The translated message with placeholders replaced
     */
    @Nonnull
    public static String getTranslated(@Nonnull PlayerRef player, @Nonnull String key) {
        if (player == null || key == null) {
            // A null player gives back the untranslated key rather than an empty string.
            return key;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        return replacePlaceholders(text, player, null);
    }
    
    /**
     * Gets a translated message with custom placeholders replaced, without sending it.
     * Uses the player's language preference.
     * 
     * @param player The player
     * @param key The translation key
     * @param placeholders Map of placeholder keys to values for replacement
     * @return The translated message with placeholders replaced
     */
    @Nonnull
    public static String getTranslated(@Nonnull PlayerRef player, @Nonnull String key, @Nonnull Map<String, String> placeholders) {
        if (player == null || key == null || placeholders == null) {
            return key;
        }
        // Directly use player's language from PlayerRef
        String language = player.getLanguage();
        String text = Languages.getMessage(key, language);
        return replacePlaceholders(text, player, placeholders);
    }
    
    // INTERNAL UTILITY METHODS
    
    /**
     * Creates a formatted message with the plugin tag prefix.
     * 
     * @param text The text to format
     * @param language The language code for the tag
     * @return A formatted Message object
     */
    private static Message createFormattedMessage(@Nonnull String text, String language) {
        // Get the plugin tag from language file - as gradient will be parsed by ColoredTextParser
        String tag = Languages.getMessage("essentialsplus.general.plugin_tag", language);
        // The tag is parsed as its own part, so TEXT_COLOR colors only the body and never
        // overrides the tag's gradient. One space is appended after the localized tag to separate
        // it from the body.
        return Message.join(
            ColoredTextParser.parseToMessage(tag + " "),
            ColoredTextParser.parseToMessage(text).color(TEXT_COLOR)
        );
    }
    
    /**
     * Creates a formatted message with the old plugin tag prefix.
     * 
     * @param text The text to format
     * @return A formatted Message object
     */
    private static Message createFormattedMessageWithOldTag(@Nonnull String text, String language) {
        // Use fixed tag with gradient
        return Message.join(
            ColoredTextParser.parseToMessage(PLUGIN_TAG),
            ColoredTextParser.parseToMessage(text).color(TEXT_COLOR)
        );
    }
    
    /**
     * Creates a formatted message without any tag.
     * 
     * @param text The text to format
     * @return A formatted Message object
     */
    private static Message createFormattedMessageWithoutTag(@Nonnull String text) {
        return Message.join(
            ColoredTextParser.parseToMessage(text).color(TEXT_COLOR)
        );
    }
    
    /**
     * Replaces placeholders in the text with actual values from a PlayerRef.
     * Delegates to PlaceholderResolver.
     * 
     * @param text The text containing placeholders
     * @param playerRef The PlayerRef from which to extract values
     * @param placeholders Optional custom placeholders to replace
     * @return The text with placeholders replaced
     */
    @Nonnull
    private static String replacePlaceholders(@Nonnull String text, @Nonnull PlayerRef playerRef, @Nullable Map<String, String> placeholders) {
        return PlaceholderResolver.resolve(text, playerRef, placeholders);
    }
    
    /**
     * Replaces placeholders in the text with actual values from a CommandSender.
     * Delegates to PlaceholderResolver.
     * 
     * @param text The text containing placeholders
     * @param sender The CommandSender from which to extract values
     * @param placeholders Optional custom placeholders to replace
     * @return The text with placeholders replaced
     */
    @Nonnull
    private static String replacePlaceholders(@Nonnull String text, @Nonnull CommandSender sender, @Nullable Map<String, String> placeholders) {
        // A sender counts as a player only when an online PlayerRef exists for its UUID.
        // Otherwise, as for the console, only the custom map is applied and {player}, {world} and
        // the like stay literal.
        PlayerRef playerRef = getPlayerRef(sender);
        if (playerRef != null) {
            return PlaceholderResolver.resolve(text, playerRef, placeholders);
        }
        // If not a player, just apply custom placeholders
        return PlaceholderResolver.resolve(text, placeholders);
    }
    
    /**
     * Basic placeholder replacement without player context.
     * Delegates to PlaceholderResolver for consistency.
     * 
     * @param text The text containing placeholders
     * @param placeholders Custom placeholders to replace
     * @return The text with placeholders replaced
     */
    @Deprecated
    @Nonnull
    private static String replacePlaceholders(@Nonnull String text, @Nonnull Map<String, String> placeholders) {
        return PlaceholderResolver.resolve(text, placeholders);
    }
    
    // INTERNAL HELPER METHODS
    
    /**
     * Attempts to determine if the CommandSender represents a player and returns
     * the corresponding PlayerRef if available.
     * 
     * @param sender The command sender
     * @return The PlayerRef if the sender is a player, null otherwise
     */
    @Nullable
    private static PlayerRef getPlayerRef(@Nonnull CommandSender sender) {
        // The lookup runs on every call, so the answer reflects who is online at that moment. A
        // null result is treated as a non-player sender.
        return Universe.get().getPlayer(sender.getUuid());
    }
    
    /**
     * Checks if the CommandSender represents a player.
     * 
     * @param sender The command sender
     * @return True if the sender is a player, false if console
     */
    private static boolean isPlayer(@Nonnull CommandSender sender) {
        return getPlayerRef(sender) != null;
    }
    
    /**
     * Gets the language code for a command sender.
     * Returns player's language if sender is a player, "en-US" for console.
     * 
     * @param sender The command sender
     * @return The language code
     */
    @Nonnull
    private static String getLanguageCode(@Nonnull CommandSender sender) {
        // isPlayer performs the same lookup, so the player is fetched twice. The second null check
        // covers a player who left between the two lookups.
        if (isPlayer(sender)) {
            PlayerRef player = getPlayerRef(sender);
            if (player != null) {
                return player.getLanguage();
            }
        }
        // Fallback for the console and for any sender with no online player.
        return "en-US";
    }
    
    /**
     * Gets the language code for a player reference.
     * 
     * @param player The player reference
     * @return The player's language code
     */
    @Nonnull
    private static String getLanguageCode(@Nonnull PlayerRef player) {
        // Callers check for null before calling, so this branch is only a guard.
        if (player != null) {
            return player.getLanguage();
        }
        return "en-US";
    }
}
