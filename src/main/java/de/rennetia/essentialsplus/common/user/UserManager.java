package de.rennetia.essentialsplus.common.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Manager for handling user data storage and retrieval.
 * Each user is stored in a separate JSON file based on their UUID.
 */
public class UserManager {

    /**
     * Shared by all instances; Gson instances can be used from several threads.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private final File usersDirectory;
    /**
     * Keyed by UUID. Iterating over it while other threads put entries does not throw, but may or
     * may not see the new entries.
     */
    private final ConcurrentHashMap<UUID, User> users;

    /**
     * Creates a new user manager.
     *
     * @param pluginDir Plugin directory
     */
    public UserManager(File pluginDir) {
        this.usersDirectory = new File(pluginDir, "users");
        this.users = new ConcurrentHashMap<>();
    }

    /**
     * Loads all users from disk.
     */
    public void load() {
        // A new directory holds no files yet, so reading stops here.
        if (!usersDirectory.exists()) {
            usersDirectory.mkdirs();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Created users directory");
            return;
        }

        // listFiles returns null if the path is not a readable directory; that case counts the
        // same as no files.
        File[] userFiles = usersDirectory.listFiles((dir, name) -> name.endsWith(".json"));
        if (userFiles == null || userFiles.length == 0) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] No user files found");
            return;
        }

        int loaded = 0;
        for (File userFile : userFiles) {
            try {
                // Removes every ".json" in the name. Anything that is then not a UUID makes
                // fromString throw IllegalArgumentException, which is logged below.
                String fileName = userFile.getName().replace(".json", "");
                UUID uuid = UUID.fromString(fileName);

                try (FileReader reader = new FileReader(userFile)) {
                    User user = GSON.fromJson(reader, User.class);
                    if (user != null) {
                        // The map key comes from the file name, not from the UUID stored inside
                        // the JSON. A loaded entry replaces any cached user with that UUID.
                        users.put(uuid, user);
                        loaded++;
                    } else {
                        // An empty file parses to null rather than throwing.
                        LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load user file " + userFile.getName() + ": Invalid user structure (null)");
                    }
                }
            } catch (IllegalArgumentException e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid UUID in filename: " + userFile.getName());
            } catch (IOException e) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read user file " + userFile.getName() + ": " + e.getMessage());
            } catch (JsonSyntaxException e) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse user file " + userFile.getName() + ": Invalid JSON syntax - " + e.getMessage());
            } catch (Exception e) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading user file " + userFile.getName() + ": " + e.getMessage());
            }
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded " + loaded + " users from files");
    }

    /**
     * Saves all users to disk.
     */
    public void save() {
        // The directory may have been removed since load, so it is recreated before writing.
        usersDirectory.mkdirs();

        int saved = 0;
        for (User user : users.values()) {
            if (saveUser(user)) {
                saved++;
            }
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved " + saved + " users to files");
    }

    /**
     * Saves a single user to disk.
     *
     * @param user The user to save
     * @return true if successful, false otherwise
     */
    public boolean saveUser(User user) {
        // The file name must match the one load and loadUser build from the UUID, or the user
        // cannot be found again.
        File userFile = new File(usersDirectory, user.getUuid().toString() + ".json");
        try {
            usersDirectory.mkdirs();
            // FileWriter replaces the file's previous contents.
            try (FileWriter writer = new FileWriter(userFile)) {
                GSON.toJson(user, writer);
                writer.flush();
                return true;
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save user " + user.getUsername() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Gets or creates a user by UUID.
     *
     * @param uuid The user's UUID
     * @param username The user's username
     * @return The User object
     */
    public User getUser(UUID uuid, String username) {
        // Lookup order is cache, then the user's file, then a new user. Every path saves the user,
        // so a first join always writes a file.
        User user = users.get(uuid);
        if (user == null) {
            user = loadUser(uuid);
            if (user == null) {
                user = new User(uuid, username);
                users.put(uuid, user);
                saveUser(user);
            } else {
                // Cached before the fields change, so the returned object is the one held in the
                // map.
                users.put(uuid, user);
                // Update username if it changed
                if (!user.getUsername().equals(username)) {
                    user.setUsername(username);
                }
                // Update join timestamp
                user.setLastJoinTimestamp(System.currentTimeMillis());
                saveUser(user);
            }
        } else {
            // Update username if it changed
            if (!user.getUsername().equals(username)) {
                user.setUsername(username);
            }
            // Update join timestamp
            user.setLastJoinTimestamp(System.currentTimeMillis());
            saveUser(user);
        }
        return user;
    }

    /**
     * Gets a user by UUID.
     *
     * @param uuid The user's UUID
     * @return The User object, or null if not found
     */
    public User getUser(UUID uuid) {
        // Looks only at the cache. It never reads from disk.
        return users.get(uuid);
    }

    /**
     * Loads a user from disk.
     *
     * @param uuid The user's UUID
     * @return The User object, or null if file doesn't exist
     */
    private User loadUser(UUID uuid) {
        File userFile = new File(usersDirectory, uuid.toString() + ".json");
        // A missing file is the normal result for a user who has never joined, so it is not
        // logged.
        if (!userFile.exists()) {
            return null;
        }

        try (FileReader reader = new FileReader(userFile)) {
            User user = GSON.fromJson(reader, User.class);
            if (user == null) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load user " + uuid + ": Invalid user structure (null)");
            }
            // May be null if the file is empty. Callers treat that the same as a missing file.
            return user;
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read user file for " + uuid + ": " + e.getMessage());
            return null;
        } catch (JsonSyntaxException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse user file for " + uuid + ": Invalid JSON syntax - " + e.getMessage());
            return null;
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading user " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks if a user exists in the system.
     *
     * @param uuid The user's UUID
     * @return The User object, or null if not found
     */
    public User getUserIfExists(UUID uuid) {
        // Unlike getUser(UUID), this loads the user from disk into the cache on a miss. It never
        // creates a user.
        User user = users.get(uuid);
        if (user == null) {
            user = loadUser(uuid);
            if (user != null) {
                users.put(uuid, user);
            }
        }
        return user;
    }

    /**
     * Checks if a user exists by username.
     *
     * @param username The username to search for
     * @return The User object, or null if not found
     */
    public User getUserIfExists(String username) {
        // Search through cached users
        for (User user : users.values()) {
            // Matching ignores case. The first cached match wins if two users share a name.
            if (user.getUsername().equalsIgnoreCase(username)) {
                return user;
            }
        }

        // Users not in the cache are not searched, since files are named by UUID

        return null;
    }

    /**
     * Checks if a player has joined the server before.
     *
     * @param uuid The user's UUID
     * @return true if the user has joined before, false otherwise
     */
    public boolean hasJoinedBefore(UUID uuid) {
        // Looks only at the file, not the cache. A user whose save failed reads as not joined.
        File userFile = new File(usersDirectory, uuid.toString() + ".json");
        return userFile.exists();
    }

    /**
     * Checks if a user is currently muted.
     *
     * @param uuid The user's UUID
     * @return true if the user is muted, false otherwise
     */
    public boolean isMuted(UUID uuid) {
        User user = getUserIfExists(uuid);
        return user != null && user.isMuted();
    }

    /**
     * Mutes a user.
     *
     * @param uuid The user's UUID
     * @param username The user's username (used to create user if doesn't exist)
     * @param durationMillis Duration of mute in milliseconds (0 for permanent)
     * @param reason Reason for the mute
     */
    public void muteUser(UUID uuid, String username, long durationMillis, String reason) {
        User user = getUserIfExists(uuid);
        if (user == null) {
            // Only reached when no file exists, so this creates and saves a new user with the
            // given name.
            user = getUser(uuid, username);
        }
        long muteEndTime;
        // 0 is stored as the end time -1 to mean permanent. Otherwise the end is absolute, for
        // example 60000 ms given at now = 1000000 gives 1060000.
        if (durationMillis == 0) {
            // Permanent mute
            muteEndTime = -1L;
        } else {
            muteEndTime = System.currentTimeMillis() + durationMillis;
        }
        user.setMutedUser(new MutedUser(muteEndTime, reason));
        saveUser(user);
    }

    /**
     * Unmutes a user.
     *
     * @param uuid The user's UUID
     * @return true if the user was muted and now unmuted, false if they weren't muted
     */
    public boolean unmuteUser(UUID uuid) {
        User user = getUserIfExists(uuid);
        // Returns false without saving when there is no mute record to clear.
        if (user != null && user.getMutedUser() != null) {
            user.setMutedUser(null);
            saveUser(user);
            return true;
        }
        return false;
    }

    /**
     * Gets the remaining mute time for a user.
     *
     * @param uuid The user's UUID
     * @return The remaining mute time in milliseconds, or 0 if not muted
     */
    public long getRemainingMuteTime(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getMutedUser() != null) {
            return user.getMutedUser().getRemainingTime();
        }
        return 0L;
    }

    /**
     * Gets the mute reason for a user.
     *
     * @param uuid The user's UUID
     * @return The mute reason, or null if not muted
     */
    public String getMuteReason(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getMutedUser() != null) {
            return user.getMutedUser().getReason();
        }
        return null;
    }

    /**
     * Checks if a user is currently temporarily banned.
     *
     * @param uuid The user's UUID
     * @return true if the user is temporarily banned, false otherwise
     */
    public boolean isTempBanned(UUID uuid) {
        User user = getUserIfExists(uuid);
        return user != null && user.isTempBanned();
    }

    /**
     * Checks if a user is currently temporarily banned by username.
     *
     * @param username The username of the user
     * @return true if the user is temporarily banned, false otherwise
     */
    public boolean isTempBanned(String username) {
        // Searches only cached users, so a user who is not loaded reads as not banned.
        User user = getUserIfExists(username);
        return user != null && user.isTempBanned();
    }

    /**
     * Temporarily bans a user.
     *
     * @param uuid The user's UUID
     * @param username The user's username (used to create user if doesn't exist)
     * @param durationMillis Duration of ban in milliseconds (0 for permanent)
     * @param reason Reason for the ban
     * @param bannedBy Name of the player who banned them
     */
    public void tempBanUser(UUID uuid, String username, long durationMillis, String reason, String bannedBy) {
        User user = getUserIfExists(uuid);
        if (user == null) {
            user = getUser(uuid, username);
        }
        long banEndTime;
        // Same encoding as mutes: 0 becomes -1 for permanent, otherwise the end time is now plus
        // the duration.
        if (durationMillis == 0) {
            // Permanent ban
            banEndTime = -1L;
        } else {
            banEndTime = System.currentTimeMillis() + durationMillis;
        }
        user.setTempBannedUser(new TempBannedUser(banEndTime, reason, bannedBy));
        saveUser(user);
    }

    /**
     * Unbans a user.
     *
     * @param uuid The user's UUID
     * @return true if the user was banned and now unbanned, false if they weren't banned
     */
    public boolean unbanUser(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getTempBannedUser() != null) {
            user.setTempBannedUser(null);
            saveUser(user);
            return true;
        }
        return false;
    }

    /**
     * Gets the remaining ban time for a user.
     *
     * @param uuid The user's UUID
     * @return The remaining ban time in milliseconds, or 0 if not banned
     */
    public long getRemainingBanTime(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getTempBannedUser() != null) {
            return user.getTempBannedUser().getRemainingTime();
        }
        return 0L;
    }

    /**
     * Gets the ban reason for a user.
     *
     * @param uuid The user's UUID
     * @return The ban reason, or null if not banned
     */
    public String getBanReason(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getTempBannedUser() != null) {
            return user.getTempBannedUser().getReason();
        }
        return null;
    }

    /**
     * Gets the name of the player who banned a user.
     *
     * @param uuid The user's UUID
     * @return The name of the player who banned them, or null if not banned
     */
    public String getBannedBy(UUID uuid) {
        User user = getUserIfExists(uuid);
        if (user != null && user.getTempBannedUser() != null) {
            return user.getTempBannedUser().getBannedBy();
        }
        return null;
    }

    /**
     * Checks the mute state of every cached user.
     */
    public void cleanupExpiredMutes() {
        // The return value is discarded. Any effect comes from User.isMuted itself. Only cached
        // users are visited.
        users.values().forEach(user -> {
            user.isMuted();
        });
    }

    /**
     * Checks the temporary ban state of every cached user.
     */
    public void cleanupExpiredBans() {
        // The return value is discarded. Any effect comes from User.isTempBanned itself. Only
        // cached users are visited.
        users.values().forEach(user -> {
            user.isTempBanned();
        });
    }

    /**
     * Gets all users that have a user file.
     *
     * @return List of all users
     */
    public List<User> getAllUsers() {
        // Collect every user with a file, loading those not yet cached
        File[] userFiles = usersDirectory.listFiles((dir, name) -> name.endsWith(".json"));
        List<User> allUsers = new ArrayList<>();

        // Null when the directory does not exist. An empty list is then returned.
        if (userFiles != null) {
            for (File userFile : userFiles) {
                try {
                    String fileName = userFile.getName().replace(".json", "");
                    UUID uuid = UUID.fromString(fileName);
                    // This loads uncached users into the cache as a side effect. Cached users
                    // without a file are not included.
                    User user = getUserIfExists(uuid);
                    if (user != null) {
                        allUsers.add(user);
                    }
                } catch (IllegalArgumentException e) {
                    // Invalid UUID in filename, skip
                }
            }
        }

        return allUsers;
    }

    /**
     * Counts the muted users.
     *
     * @return Number of users with active mutes
     */
    public long getMutedUserCount() {
        // Reads every user file that is not cached yet, so the cost grows with the number of
        // stored users.
        return getAllUsers().stream()
                .filter(User::isMuted)
                .count();
    }

    /**
     * Counts the temporarily banned users.
     *
     * @return Number of users with active bans
     */
    public long getTempBannedUserCount() {
        return getAllUsers().stream()
                .filter(User::isTempBanned)
                .count();
    }
}
