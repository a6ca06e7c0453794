/*
 * Reports when a named player first and last joined and whether they are online now. executeAsync
 * reads the sender and the name, runs the lookup inside the interception manager and returns an
 * already completed future. The name is resolved to a UUID, then to a User record, and either miss
 * sends the same never_joined message. Online players get the first-join and last-join date-times.
 * Offline players also get the time elapsed since their last join. formatTimestamp renders epoch
 * milliseconds as a fixed day-month-year date-time.
 */
package de.rennetia.essentialsplus.features.player.info.seen.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandSeen extends AbstractAsyncCommand{
    /**
     * A plain STRING argument with online suggestions, so names of offline players can still be
     * typed and looked up.
     */
    private final RequiredArg<String> playerName;

    public CommandSeen() {
        super("seen", "Check when a player was last seen");
        playerName = withRequiredArg("player", "The name of the player", com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        requirePermission("essentialsplus.seen");
        addAliases("alts", "eseen");


    }

    @Override
    protected @NonNullDecl CompletableFuture<Void> executeAsync(CommandContext context) {
        // Sender and name are read before the lambda so the callback captures them as effectively
        // final locals.
        CommandSender cs = context.sender();
        String targetName = playerName.get(context);

        // The interception manager receives the literal name "seen" rather than getName().
        CommandInterceptionManager.executeWithInterception(context, "seen", () -> {
            // UUID des Ziels auflösen
            UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
            // An unknown name and a known UUID without a User record both produce never_joined, so
            // the sender cannot tell the two cases apart.
            if (targetUuid == null) {
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.error.never_joined",
                        Map.of("{player}", targetName));
                return;
            }

            // User-Objekt über den UserManager abrufen
            User user = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);

            if (user == null) {
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.error.never_joined",
                        Map.of("{player}", targetName));
                return;
            }

            // Prüfen, ob der Spieler online ist
            PlayerRef onlinePlayer = Universe.get().getPlayer(targetUuid);
            // A non-null reference that is no longer valid counts as offline and takes the else
            // branch.
            if (onlinePlayer != null && onlinePlayer.isValid()) {
                // Spieler ist online
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.success.online",
                        Map.of("{player}", user.getUsername()));

                String firstJoin = formatTimestamp(user.getFirstJoinTimestamp());
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.first_joined",
                        Map.of("{time}", firstJoin));

                // For an online player the last join timestamp is the start of the current
                // session.
                String lastSeen = formatTimestamp(user.getLastJoinTimestamp());
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.last_seen",
                        Map.of("{time}", lastSeen));

            } else {
                // Spieler ist offline
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.success.offline",
                        Map.of("{player}", user.getUsername()));

                String firstJoin = formatTimestamp(user.getFirstJoinTimestamp());
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.first_joined",
                        Map.of("{time}", firstJoin));

                String lastSeen = formatTimestamp(user.getLastJoinTimestamp());
                // Elapsed time is now minus the last join timestamp, e.g. a join 7,200,000 ms ago
                // passes 7,200,000 ms, two hours, to the formatter.
                String timeAgo = TimeUtil.formatTimeReadable(cs, System.currentTimeMillis() - user.getLastJoinTimestamp());
                MessageUtils.sendTranslated(cs, "essentialsplus.seen.last_seen_ago",
                        Map.of("{time}", lastSeen, "{ago}", timeAgo));
            }
        });

        // The returned future is already complete, so it finishes as soon as
        // executeWithInterception returns.
        return CompletableFuture.completedFuture(null);
    }

    private String formatTimestamp(long timestamp) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class. With no zone
        // set it uses the JVM default time zone, e.g. timestamp 0 under UTC gives 01.01.1970
        // 00:00:00.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdf.format(new java.util.Date(timestamp));
    }
}
