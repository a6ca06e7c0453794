package de.rennetia.essentialsplus.features.player.nick;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.user.UserManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages player nicknames with caching and validation.
 * Nicknames are validated against blacklist and duplicate rules.
 */
public class NickManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Only A-Z, a-z, 0-9 and _ are accepted. */
    private static final Pattern VALID_NICK_CHARS =
            Pattern.compile("^[A-Za-z0-9_]+$");

    private static NickManager instance;
    /**
     * Cache: UUID -> Nickname (formatted with color codes)
     */
    private final Map<UUID, String> uuidToNick = new ConcurrentHashMap<>();
    /**
     * Cache: lowercase plain nickname -> UUID (for duplicate checking)
     */
    private final Map<String, UUID> plainNickToUuid = new ConcurrentHashMap<>();

    private NickManager() {
        reloadCache();
    }

    public static NickManager getInstance() {
        if (instance == null) {
            instance = new NickManager();
        }
        return instance;
    }

    /**
     * Reloads the nickname cache from UserManager.
     */
    public void reloadCache() {
        uuidToNick.clear();
        plainNickToUuid.clear();

        UserManager userManager = EssentialsPlus.getUserManager();
        for (User user : userManager.getAllUsers()) {
            if (user.hasNickname()) {
                String nickname = user.getNickname();
                String plainNick = user.getPlainNickname();
                if (plainNick == null || plainNick.isEmpty()) continue;

                uuidToNick.put(user.getUuid(), nickname);
                plainNickToUuid.put(plainNick.toLowerCase(), user.getUuid());
            }
        }

        LOGGER.at(Level.INFO).log("[NickManager] Loaded " + uuidToNick.size() + " nicknames into cache");
    }

    /**
     * Sets a player's nickname.
     *
     * @param uuid     Player UUID
     * @param nickname Nickname to set (raw, with color tags)
     * @return ValidationResult indicating success or failure reason
     */
    @Nonnull
    public NicknameValidationResult setNickname(@Nonnull UUID uuid, @Nonnull String nickname) {
        ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();

        // Validate the nickname
        NicknameValidationResult validation = validateNickname(uuid, nickname, config);
        if (!validation.isValid()) {
            return validation;
        }

        // Get user and set nickname
        UserManager userManager = EssentialsPlus.getUserManager();
        User user = userManager.getUser(uuid);
        if (user == null) {
            return new NicknameValidationResult(false, "User not found");
        }

        String oldNickname = user.getNickname();
        String oldPlainNick = user.getPlainNickname();

        // Remove old nickname from cache
        if (oldPlainNick != null) {
            plainNickToUuid.remove(oldPlainNick.toLowerCase());
        }

        // Set new nickname
        user.setNickname(nickname);
        userManager.saveUser(user);

        // Update cache
        String plainNick = ColoredTextParser.stripTags(nickname);
        uuidToNick.put(uuid, nickname);
        plainNickToUuid.put(plainNick.toLowerCase(), uuid);

        // Fire event
        PlayerNicknameChangeEvent event = new PlayerNicknameChangeEvent(uuid, user.getUsername(), oldNickname, nickname);
        event.fire();

        LOGGER.at(Level.INFO).log("[NickManager] Set nickname for " + user.getUsername() + " to: " + plainNick);
        return validation;
    }

    /**
     * Removes a player's nickname.
     *
     * @param uuid Player UUID
     * @return true if nickname was removed, false if player had no nickname
     */
    public boolean removeNickname(@Nonnull UUID uuid) {
        UserManager userManager = EssentialsPlus.getUserManager();
        User user = userManager.getUser(uuid);

        if (user == null || !user.hasNickname()) {
            return false;
        }

        String oldNickname = user.getNickname();
        String oldPlainNick = user.getPlainNickname();

        // Clear nickname
        user.setNickname(null);
        userManager.saveUser(user);

        // Remove from cache
        uuidToNick.remove(uuid);
        if (oldPlainNick != null) {
            plainNickToUuid.remove(oldPlainNick.toLowerCase());
        }

        // Fire event
        PlayerNicknameChangeEvent event = new PlayerNicknameChangeEvent(uuid, user.getUsername(), oldNickname, null);
        event.fire();

        LOGGER.at(Level.INFO).log("[NickManager] Removed nickname for " + user.getUsername());
        return true;
    }

    /**
     * Gets a player's nickname (with color codes), or null if none.
     */
    @Nullable
    public String getNickname(@Nonnull UUID uuid) {
        return uuidToNick.get(uuid);
    }

    /**
     * Gets a player's plain nickname (without color codes), or null if none.
     */
    @Nullable
    public String getPlainNickname(@Nonnull UUID uuid) {
        String nickname = uuidToNick.get(uuid);
        return nickname != null ? ColoredTextParser.stripTags(nickname) : null;
    }

    /**
     * Checks if a player has a nickname.
     */
    public boolean hasNickname(@Nonnull UUID uuid) {
        return uuidToNick.containsKey(uuid);
    }

    /**
     * Gets the UUID associated with a nickname (case-insensitive).
     *
     * @param nickname The plain nickname to look up (color codes are not stripped)
     * @return UUID of the player with this nickname, or null if not found
     */
    @Nullable
    public UUID getUuidByNickname(@Nonnull String nickname) {
        return plainNickToUuid.get(nickname.toLowerCase());
    }

    /**
     * Checks if a nickname is already in use by another player.
     *
     * @param nickname       The nickname to check (color codes are stripped)
     * @param excludeUuid UUID to exclude from check (the player themselves)
     * @return true if nickname is in use by another player
     */
    public boolean isNicknameInUse(@Nonnull String nickname, @Nullable UUID excludeUuid) {
        String plainNick = ColoredTextParser.stripTags(nickname).toLowerCase();
        UUID existingUuid = plainNickToUuid.get(plainNick);
        return existingUuid != null && !existingUuid.equals(excludeUuid);
    }

    /**
     * Validates a nickname against config rules.
     *
     * @param uuid        Player attempting to set nickname
     * @param nickname    The nickname to validate (raw, with color tags)
     * @param config      Nickname config
     * @return ValidationResult
     */
    @Nonnull
    public NicknameValidationResult validateNickname(@Nonnull UUID uuid, @Nonnull String nickname, @Nonnull ConfigManager.NicknameConfig config) {
        String plainNick = ColoredTextParser.stripTags(nickname);

        if (plainNick.isEmpty()) {
            return new NicknameValidationResult(false, "Nickname cannot be empty");
        }

        // Check allowed characters (only A-Z, a-z, 0-9, _)
        if (!VALID_NICK_CHARS.matcher(plainNick).matches()) {
            return new NicknameValidationResult(false,
                    "Nickname may only contain letters (A-Z, a-z), digits (0-9) and underscores (_).");
        }

        // Check length
        if (plainNick.length() < config.getMinLength()) {
            return new NicknameValidationResult(false,
                    "Nickname too short (min: " + config.getMinLength() + ")");
        }
        if (plainNick.length() > config.getMaxLength()) {
            return new NicknameValidationResult(false,
                    "Nickname too long (max: " + config.getMaxLength() + ")");
        }

        // Check blacklist
        String lowerNick = plainNick.toLowerCase();
        for (String blacklisted : config.getBlacklist()) {
            if (lowerNick.contains(blacklisted.toLowerCase())) {
                return new NicknameValidationResult(false,
                        "Nickname contains blacklisted word: " + blacklisted);
            }
        }

        // Check if nickname matches a real player's name
        if (isRealPlayerName(plainNick)) {
            return new NicknameValidationResult(false, "Cannot use a real player's name as nickname");
        }

        // Check duplicates
        if (config.isPreventDuplicates() && isNicknameInUse(plainNick, uuid)) {
            return new NicknameValidationResult(false, "Nickname already in use");
        }

        return new NicknameValidationResult(true, null);
    }

    /**
     * Checks if a name matches a known player's real username.
     */
    public boolean isRealPlayerName(@Nonnull String name) {
        UserManager userManager = EssentialsPlus.getUserManager();
        return userManager.getUserIfExists(name) != null;
    }

    /**
     * Called on player join to handle nickname conflicts.
     *
     * @param playerRef  The joining player
     */
    public void handlePlayerJoin(@Nonnull PlayerRef playerRef) {
        String username = playerRef.getUsername();
        UUID uuid = playerRef.getUuid();
        UUID nicknameOwner = getUuidByNickname(username);

        if (nicknameOwner != null && !nicknameOwner.equals(uuid)) {
            // The joining player's name is someone else's nickname - remove it
            removeNickname(nicknameOwner);
            LOGGER.at(Level.INFO).log("[NickManager] Removed nickname '" + username + "' due to real player joining");

            // Notify the nickname owner
            PlayerRef nicknameOwnerRef =
                    Universe.get().getPlayer(nicknameOwner);
            if (nicknameOwnerRef != null) {
                MessageUtils.sendTranslated(nicknameOwnerRef,
                        "essentialsplus.nick.reset_on_conflict",
                        Map.of("{player}", username));
            }
        }
    }

    /**
     * Gets the display name for a player: nickname if set, otherwise original username.
     * Includes prefix/suffix from config when nicknames are enabled.
     *
     * @param uuid      Player UUID
     * @param username  Original username
     * @return Display name (nickname with prefix/suffix, or the original username)
     */
    @Nonnull
    public String getDisplayName(@Nonnull UUID uuid, @Nonnull String username) {
        String nickname = uuidToNick.get(uuid);
        if (nickname == null) {
            return username; // No nickname, return original
        }

        ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();
        if (!config.isEnabled()) {
            return username; // Nicknames disabled, return original
        }

        // Apply prefix/suffix with nickname placeholders
        String plainNick = ColoredTextParser.stripTags(nickname);
        String prefix = config.getPrefix().replace("{player}", plainNick);
        String suffix = config.getSuffix().replace("{player}", plainNick);

        return prefix + nickname + suffix;
    }

    /**
     * Gets all cached plain nicknames (lowercase) for tab completion or searches.
     */
    @Nonnull
    public Collection<String> getAllPlainNicknames() {
        return Collections.unmodifiableSet(plainNickToUuid.keySet());
    }

    /**
     * Result of nickname validation.
     */
    public static class NicknameValidationResult {
        private final boolean valid;
        private final String reason;

        public NicknameValidationResult(boolean valid, @Nullable String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        public boolean isValid() {
            return valid;
        }

        @Nullable
        public String getReason() {
            return reason;
        }
    }
}
