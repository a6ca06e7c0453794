/*
 * Handles the "send" subcommand, which sends a named announcement on demand to all players or to
 * one player named in the optional argument. Every check happens before the interception callback:
 * the target name is resolved, a named target needs a second permission, the manager must be
 * loaded, and the announcement is looked up by name without regard to case. Any failed check sends
 * a translated error and returns without calling the interception manager. Inside the callback,
 * AnnouncementExecutor is called either with a one-element player list or through its broadcast
 * overload.
 */
package de.rennetia.essentialsplus.features.communication.announce.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.announce.Announcement;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementExecutor;
import de.rennetia.essentialsplus.features.communication.announce.AnnouncementManager;
import de.rennetia.essentialsplus.features.communication.announce.commands.ArgTypeAnnouncementName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Manually sends an announcement
 */
public class SendCommand extends AbstractPlayerCommand {

    @Nonnull
    private final RequiredArg<String> announcementName;

    @Nonnull
    private final OptionalArg<String> targetPlayer;

    public SendCommand() {
        super("send", "Manually send an announcement");
        // Every use needs this permission, and sending to a named player also needs the permission
        // checked further down.
        requirePermission("essentialsplus.announce.send.all");

        announcementName = withRequiredArg("name", "The name of the announcement to send", ArgTypeAnnouncementName.INSTANCE);
        // The target is a plain string rather than a player argument type and is turned into a
        // PlayerRef by name below.
        targetPlayer = withOptionalArg("player", "Target player (optional)", ArgTypes.STRING);
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        String name = announcementName.get(context);
        PlayerRef target = null;

        // When the argument is absent, target stays null, and null later selects the send-to-all
        // branch.
        if (targetPlayer.provided(context)) {
            String targetName = targetPlayer.get(context);
            target = PlayerNameResolver.getPlayerByName(targetName);
            // An unknown player name is reported before the permission check, so a caller without
            // the extra permission still sees the not-found message for a bad name.
            if (target == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
                return;
            }
        }

        // Sending to a specific player needs the extra permission
        if (target != null) {
            // Checked on the command sender's PlayerRef only after a target was resolved, so
            // broadcasts need only the command-level permission.
            if (!playerRef.hasPermission("essentialsplus.announce.send.other")) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_permission");
                return;
            }
        }

        // The manager is fetched only after the player checks, so a bad target or a missing
        // permission is reported even when announcements are not loaded.
        AnnouncementManager manager = EssentialsPlus.getAnnouncementManager();
        if (manager == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.error.not_loaded");
            return;
        }

        // findFirst takes the earliest case-insensitive match, and orElse(null) turns "no match"
        // into the null checked next.
        de.rennetia.essentialsplus.features.communication.announce.Announcement announcement =
            manager.getAnnouncements().stream()
                .filter(a -> a.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);

        if (announcement == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.error.not_found", Map.of("{name}", name));
            return;
        }

        // target is assigned more than once above, so the lambda needs this effectively final
        // copy.
        final PlayerRef finalTarget = target;

        CommandInterceptionManager.executeWithInterception(context, "announce", () -> {
        if (finalTarget != null) {
            // Send to specific player
            executeSinglePlayer(announcement, finalTarget);
            // The confirmation uses the stored announcement name and the resolved username, not
            // the text the sender typed.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.send.success.other", Map.of("{name}", announcement.getName(), "{player}", finalTarget.getUsername()));
        } else {
            // Send to all
            AnnouncementExecutor.execute(announcement, true);
            MessageUtils.sendTranslated(playerRef, "essentialsplus.announce.send.success.all", Map.of("{name}", announcement.getName()));
        }
        });
    }

    /**
     * Wraps the single target in a new ArrayList so the list-taking overload of
     * AnnouncementExecutor.execute can reach just that player.
     */
    private void executeSinglePlayer(@Nonnull de.rennetia.essentialsplus.features.communication.announce.Announcement announcement, @Nonnull PlayerRef player) {
        List<PlayerRef> singleList = new ArrayList<>();
        singleList.add(player);
        AnnouncementExecutor.execute(announcement, singleList);
    }
}
