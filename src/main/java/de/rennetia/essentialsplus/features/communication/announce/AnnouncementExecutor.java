/*
 * Runs the actions configured on an Announcement: chat lines, a title, a notification, a sound, a
 * particle effect and server or player commands. The single-argument and boolean entry points
 * check the enabled flag unless forced, and collect eligible players from every world by the
 * announcement's permission. They then call the list overload, which runs the six actions in fixed
 * order. Each action returns early when its config is missing or empty, so an announcement can use
 * any subset. Text is placeholder-resolved separately for each player, while the sound packet is
 * shared by all.
 */
package de.rennetia.essentialsplus.features.communication.announce;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import de.rennetia.essentialsplus.common.utils.CommandsUtils;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Executes all configured announcement actions for the specified players.
 */
public class AnnouncementExecutor {

    /**
     * Used for FINE traces of each run, warnings when a title time fails to parse and an INFO line
     * per particle packet.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Executes all configured actions for an announcement.
     *
     * @param announcement The announcement to execute
     */
    public static void execute(@Nonnull Announcement announcement) {
        // Passing false means a disabled announcement is skipped.
        execute(announcement, false);
    }

    /**
     * Executes all configured actions for an announcement.
     *
     * @param announcement The announcement to execute
     * @param forceExecute Force execution even if disabled
     */
    public static void execute(@Nonnull Announcement announcement, boolean forceExecute) {
        // Forcing bypasses only the enabled flag; the permission filter below still applies.
        if (!forceExecute && !announcement.isEnabled()) {
            return;
        }

        LOGGER.at(Level.FINE).log("[EssentialsPlus] Executing announcement: " + announcement.getName());

        // Get eligible players once and reuse for all actions
        List<PlayerRef> eligiblePlayers = getEligiblePlayers(announcement);

        // Returning here skips every action, including server commands without {player}, so those
        // run only when at least one player qualifies.
        if (eligiblePlayers.isEmpty()) {
            LOGGER.at(Level.FINE).log("[EssentialsPlus] No eligible players for announcement: " + announcement.getName());
            return;
        }

        execute(announcement, eligiblePlayers);
    }

    /**
     * Executes all configured actions for an announcement for the given players only.
     *
     * @param announcement The announcement to execute
     * @param players      The players who receive it
     */
    public static void execute(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        // No emptiness check in this overload: given an empty list, the per-player actions do
        // nothing, but server commands without {player} still run once each.
        executeChatMessage(announcement, players);
        executeTitle(announcement, players);
        executeNotification(announcement, players);
        executeSound(announcement, players);
        executeParticle(announcement, players);
        executeCommands(announcement, players);
    }

    /**
     * Gets all eligible players for an announcement based on permissions.
     *
     * @param announcement The announcement
     * @return List of eligible player references
     */
    @Nonnull
    private static List<PlayerRef> getEligiblePlayers(@Nonnull Announcement announcement) {
        // A null or empty permission makes every valid player in every world eligible.
        List<PlayerRef> eligible = new ArrayList<>();
        String permission = announcement.getPermission();

        for (World world : Universe.get().getWorlds().values()) {
            for (PlayerRef playerRef : world.getPlayerRefs()) {
                if (playerRef == null || !playerRef.isValid()) {
                    continue;
                }

                if (permission == null || permission.isEmpty() || hasPermission(playerRef, permission)) {
                    eligible.add(playerRef);
                }
            }
        }

        return eligible;
    }

    private static boolean hasPermission(@Nonnull PlayerRef playerRef, @Nonnull String permission) {
        // The module returns a Boolean that may be null; null counts as not permitted.
        Boolean hasPermission = PermissionsModule.get().hasPermission(playerRef.getUuid(), permission);
        return hasPermission != null && hasPermission;
    }

    private static void executeChatMessage(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        List<String> chatLines = announcement.getChatMessage();
        if (chatLines == null || chatLines.isEmpty()) return;

        for (PlayerRef playerRef : players) {
            // The lines are joined with newlines into one message, so a multi-line announcement
            // arrives as a single Message rather than one per line.
            String text = String.join("\n", chatLines);
            // Resolved for each player, since placeholders may differ per recipient.
            String replaced = PlaceholderResolver.resolve(text, playerRef, null);
            Message message = ColoredTextParser.parseToMessage(replaced);
            playerRef.sendMessage(message);
        }
    }

    private static void executeTitle(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        Announcement.TitleConfig titleConfig = announcement.getTitleMessage();
        if (titleConfig == null) return;

        // A title needs a primary line; a missing secondary becomes an empty string instead of
        // skipping the title.
        if (titleConfig.getPrimary() == null || titleConfig.getPrimary().isEmpty()) return;

        for (PlayerRef playerRef : players) {
            String primary = PlaceholderResolver.resolve(titleConfig.getPrimary(), playerRef, null);
            String secondary = titleConfig.getSecondary() != null
                    ? PlaceholderResolver.resolve(titleConfig.getSecondary(), playerRef, null)
                    : "";

            // Titles use Message.raw, so, unlike chat and notifications, their text is not run
            // through ColoredTextParser.
            Message primaryMsg = Message.raw(primary);
            Message secondaryMsg = Message.raw(secondary);

            // Each value is parsed on its own, so a bad fadeIn keeps its 1.5s default while a
            // valid duration still applies. Parsing repeats for every player, so a bad value logs
            // one warning per player.
            float duration = 4.0f;
            float fadeIn = 1.5f;
            float fadeOut = 1.5f;

            try {
                duration = TimeUtil.parseTimeToSeconds(titleConfig.getDuration());
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid duration format '" + titleConfig.getDuration() + "', using default 4.0s");
            }

            try {
                fadeIn = TimeUtil.parseTimeToSeconds(titleConfig.getFadeIn());
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid fadeIn format '" + titleConfig.getFadeIn() + "', using default 1.5s");
            }

            try {
                fadeOut = TimeUtil.parseTimeToSeconds(titleConfig.getFadeOut());
            } catch (Exception e) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Invalid fadeOut format '" + titleConfig.getFadeOut() + "', using default 1.5s");
            }

            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    primaryMsg,
                    secondaryMsg,
                    titleConfig.isMajor() ? EventTitleStyle.Major : EventTitleStyle.Default,
                    titleConfig.getIcon(),
                    duration,
                    fadeIn,
                    fadeOut
            );
        }
    }

    private static void executeNotification(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        Announcement.NotifyConfig notifyConfig = announcement.getNotifyMessage();

        if (notifyConfig == null) return;
        if (notifyConfig.getMessage() == null || notifyConfig.getMessage().isEmpty()) return;

        // Parse notification style
        NotificationStyle style;
        try {
            // valueOf needs the exact constant name; any name that matches no constant falls back
            // to Default.
            style = NotificationStyle.valueOf(notifyConfig.getStyle());
        } catch (IllegalArgumentException e) {
            style = NotificationStyle.Default;
        }

        for (PlayerRef playerRef : players) {
            String message = PlaceholderResolver.resolve(notifyConfig.getMessage(), playerRef, null);
            // Without a configured title the notification is headed "Announcement".
            String title = notifyConfig.getTitle() != null
                    ? PlaceholderResolver.resolve(notifyConfig.getTitle(), playerRef, null)
                    : "Announcement";

            Message messageObj = ColoredTextParser.parseToMessage(message);
            Message titleObj = ColoredTextParser.parseToMessage(title);

            String icon = notifyConfig.getIcon();

            NotificationUtil.sendNotification(
                    playerRef.getPacketHandler(),
                    titleObj,
                    messageObj,
                    icon,
                    style
            );
        }
    }

    private static void executeSound(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        Announcement.SoundConfig soundConfig = announcement.getSound();
        if (soundConfig == null) return;

        // Parse sound category
        SoundCategory category;
        try {
            // As with the notification style, an unmatched category name falls back to Music.
            category = SoundCategory.valueOf(soundConfig.getCategory());
        } catch (IllegalArgumentException e) {
            category = SoundCategory.Music;
        }

        // Create sound packet (same for all players)
        PlaySoundEvent2D soundPacket = new PlaySoundEvent2D(
                soundConfig.getSoundEventIndex(),
                category,
                soundConfig.getVolume(),
                soundConfig.getPitch()
        );

        for (PlayerRef playerRef : players) {
            playerRef.getPacketHandler().writeNoCache(soundPacket);
        }
    }

    private static void executeParticle(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        Announcement.ParticleConfig particleConfig = announcement.getParticle();
        if (particleConfig == null) return;
        if (particleConfig.getParticleSystemId() == null || particleConfig.getParticleSystemId().isEmpty()) return;

        for (PlayerRef playerRef : players) {
            // The position is read per player at run time, so each player sees the particles at
            // their own current location.
            Vector3d playerPos = playerRef.getTransform().getPosition();
            Position position = new Position(playerPos.x, playerPos.y, playerPos.z);

            // Parse color if present
            Color color = null;
            // Color is sent only when the color string is non-empty; otherwise the packet carries
            // null. Each channel is cast to byte, so values above 127 keep their low eight bits
            // but read as negative, e.g. 200 becomes -56.
            if (particleConfig.getColor() != null && !particleConfig.getColor().isEmpty()) {
                color = new Color(
                        (byte) particleConfig.getColorRed(),
                        (byte) particleConfig.getColorGreen(),
                        (byte) particleConfig.getColorBlue()
                );
            }
            LOGGER.at(Level.INFO).log(String.valueOf(color));
            // Create particle packet
            SpawnParticleSystem particlePacket = new SpawnParticleSystem(
                    particleConfig.getParticleSystemId(),
                    position,
                    null, // rotation
                    particleConfig.getScale(),
                    color,
                    5f
            );

            playerRef.getPacketHandler().writeNoCache(particlePacket);
        }
    }

    private static void executeCommands(@Nonnull Announcement announcement, @Nonnull List<PlayerRef> players) {
        // Server commands run before any player command.
        for (String command : announcement.getRunCommandAsServer()) {
            if (command == null || command.isEmpty()) continue;

            String cleanCommand = CommandsUtils.removeLeadingSlash(command);

            // A command containing the literal {player} runs once per player with placeholders
            // resolved, e.g. three players give three runs. Any other command runs once, and
            // placeholders in it are not resolved.
            if (cleanCommand.contains("{player}")) {
                for (PlayerRef playerRef : players) {
                    String replaced = PlaceholderResolver.resolve(cleanCommand, playerRef, null);
                    CommandsUtils.executeServerCommand(replaced);
                }
            } else {
                CommandsUtils.executeServerCommand(cleanCommand);
            }
        }

        // Players form the outer loop, so each player runs the whole list in configured order
        // before the next player starts.
        for (PlayerRef playerRef : players) {
            for (String command : announcement.getRunCommandAsPlayer()) {
                if (command == null || command.isEmpty()) continue;

                String cleanCommand = CommandsUtils.removeLeadingSlash(command);
                // Unlike server commands, player commands are always placeholder-resolved for the
                // player running them.
                String replaced = PlaceholderResolver.resolve(cleanCommand, playerRef, null);
                CommandsUtils.executePlayerCommand(playerRef, replaced);
            }
        }
    }
}
