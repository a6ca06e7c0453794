/*
 * Manages each player's ignore list, which is stored on User objects from the plugin's user
 * manager, and reads the ignore settings from the config. Every lookup uses getUserIfExists, so an
 * unknown player yields false, 0, null or an empty list instead of a new record. ignorePlayer and
 * clearAllIgnores save the user whenever one is found. unignorePlayer and removeExpiredIgnores
 * save only when something was actually removed. The config wrappers read ConfigManager on every
 * call, so they return whatever the config currently holds.
 */
package de.rennetia.essentialsplus.features.communication.ignore;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.IgnoredPlayer;
import de.rennetia.essentialsplus.common.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IgnoreManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * The expiry is the current time plus durationMillis. With now at 1000 and a duration of
     * 60000, the entry expires at 61000. The duration is not checked here; isValidDuration and
     * clampDuration are the checks this class provides. Returns false if the target has bypass or
     * the ignorer has no record.
     */
    public static boolean ignorePlayer(@Nonnull UUID ignorerUuid, @Nonnull UUID ignoredUuid,
            @Nonnull String ignoredUsername, long durationMillis, boolean silent) {

        // The bypass permission is checked on the player being ignored, before the ignorer is even
        // looked up.
        if (hasIgnoreBypass(ignoredUuid)) {
            return false;
        }

        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        long expiresAt = now + durationMillis;

        IgnoredPlayer ignoredPlayer = new IgnoredPlayer(ignoredUuid, ignoredUsername, now, expiresAt, silent);
        ignorer.addIgnoredPlayer(ignoredPlayer);

        EssentialsPlus.getUserManager().saveUser(ignorer);
        return true;
    }

    public static boolean unignorePlayer(@Nonnull UUID ignorerUuid, @Nonnull UUID ignoredUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return false;
        }

        boolean removed = ignorer.removeIgnoredPlayer(ignoredUuid);
        if (removed) {
            EssentialsPlus.getUserManager().saveUser(ignorer);
        }
        return removed;
    }

    public static boolean isIgnored(@Nonnull UUID ignorerUuid, @Nonnull UUID ignoredUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return false;
        }
        return ignorer.isIgnoring(ignoredUuid);
    }

    public static boolean isIgnoreSilent(@Nonnull UUID ignorerUuid, @Nonnull UUID ignoredUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return false;
        }

        // Silent is true only when an entry exists and it was created with the silent flag.
        IgnoredPlayer ignoredPlayer = ignorer.getIgnoredPlayer(ignoredUuid);
        return ignoredPlayer != null && ignoredPlayer.isSilent();
    }

    @Nonnull
    public static List<IgnoredPlayer> getIgnoredPlayers(@Nonnull UUID ignorerUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return new ArrayList<>();
        }

        // Expired entries are pruned from the user before copying, but the user is not saved here.
        // The returned list is a new ArrayList, so changing it does not touch the user.
        ignorer.removeExpiredIgnores();
        return new ArrayList<>(ignorer.getIgnoredPlayers());
    }

    @Nullable
    public static IgnoredPlayer getIgnoredPlayer(@Nonnull UUID ignorerUuid, @Nonnull UUID ignoredUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return null;
        }

        IgnoredPlayer ignoredPlayer = ignorer.getIgnoredPlayer(ignoredUuid);
        // An expired entry is reported as null, but it is left in place; removeExpiredIgnores is
        // what deletes it.
        if (ignoredPlayer != null && ignoredPlayer.isExpired()) {
            return null;
        }

        return ignoredPlayer;
    }

    public static int removeExpiredIgnores(@Nonnull UUID playerUuid) {
        User user = EssentialsPlus.getUserManager().getUserIfExists(playerUuid);
        if (user == null) {
            return 0;
        }

        // Saves only when at least one entry was pruned, which avoids a write when nothing
        // changed.
        int removed = user.removeExpiredIgnores();
        if (removed > 0) {
            EssentialsPlus.getUserManager().saveUser(user);
        }
        return removed;
    }

    public static int clearAllIgnores(@Nonnull UUID ignorerUuid) {
        User ignorer = EssentialsPlus.getUserManager().getUserIfExists(ignorerUuid);
        if (ignorer == null) {
            return 0;
        }

        // The size is read before clearing, because after clearing it would be 0. The user is
        // saved even when the list was already empty.
        int count = ignorer.getIgnoredPlayers().size();
        ignorer.getIgnoredPlayers().clear();
        EssentialsPlus.getUserManager().saveUser(ignorer);
        return count;
    }

    public static boolean hasIgnoreBypass(@Nonnull UUID playerUuid) {
        // Bypass is granted only when the permission check reports true.
        return PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.ignore.bypass") == Boolean.TRUE;
    }

    //  Config Wrappers

    public static boolean isEnabled() {
        return EssentialsPlus.getConfigManager().getIgnore().isEnabled();
    }

    public static long getDefaultDuration() {
        return EssentialsPlus.getConfigManager().getIgnore().getDuration().getDefaultDurationMillis();
    }

    public static long getMaximumDuration() {
        return EssentialsPlus.getConfigManager().getIgnore().getDuration().getMaximumDurationMillis();
    }

    public static boolean isSilentModeDefault() {
        return EssentialsPlus.getConfigManager().getIgnore().isSilentModeDefault();
    }

    public static boolean isValidDuration(long durationMillis) {
        // Accepts durations in the range (0, maximum]. With a maximum of 86400000, 0 is rejected,
        // 86400000 is accepted and 86400001 is rejected.
        return durationMillis > 0 && durationMillis <= getMaximumDuration();
    }

    public static long clampDuration(long durationMillis) {
        // Caps only at the top. With a maximum of 86400000, 90000000 becomes 86400000, while
        // values of zero or below pass through unchanged.
        return Math.min(durationMillis, getMaximumDuration());
    }


    public static boolean isBlockChatEnabled() {
        // These four flags come from the config's blocked-interactions section. They say whether
        // an ignore should block chat, private messages, mail or teleport requests respectively.
        return EssentialsPlus.getConfigManager().getIgnore().getBlockedInteractions().isChat();
    }


    public static boolean isBlockPrivateMessagesEnabled() {
        return EssentialsPlus.getConfigManager().getIgnore().getBlockedInteractions().isMessages();
    }


    public static boolean isBlockMailEnabled() {
        return EssentialsPlus.getConfigManager().getIgnore().getBlockedInteractions().isMail();
    }


    public static boolean isBlockTpaRequestsEnabled() {
        return EssentialsPlus.getConfigManager().getIgnore().getBlockedInteractions().isTpa();
    }
}
