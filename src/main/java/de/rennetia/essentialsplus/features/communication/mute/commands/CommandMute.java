/*
 * Handles the mute command. It turns the typed name into a UUID, checks the duration string,
 * refuses players who are already muted, tidies the optional reason, and then passes the actual
 * mute to CommandInterceptionManager as a callback. Each failed check sends the sender a
 * translated error and returns at once, so no later step runs. The callback stores the mute
 * through the user manager, confirms it to the sender and, if the target is online, tells the
 * target the duration and reason. The returned future is already completed whatever the callback
 * does.
 */
package de.rennetia.essentialsplus.features.communication.mute.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeTimeDuration;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandMute extends AbstractAsyncCommand {
    /**
     * The target is free text. The online-player suggestions only help with completion, so names
     * of offline players are accepted too and are resolved in executeAsync.
     */
    private final RequiredArg<String> otherPlayerName = withRequiredArg("name", "The name of the other player", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    private final RequiredArg<String> time = withRequiredArg("time", "The time duration", ArgTypes.STRING).withSuggestionOverride(ArgTypeTimeDuration.INSTANCE);
    private final OptionalArg<String> reason = withOptionalArg("reason", "The reason for muting the player", ArgTypes.STRING);

    public CommandMute() {
        super("mute", "Mute a player for a specified duration");
        this.requirePermission("essentialsplus.mute");
        // Lets the command accept tokens beyond the three declared arguments instead of rejecting
        // the input.
        setAllowsExtraArguments(true);
        addAliases("silence", "emute");
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(@NonNullDecl CommandContext context) {
        CommandSender cs = context.sender();

        // Find target player UUID by name
        String targetName = otherPlayerName.get(context);
        // A null result means the name is unknown, and that ends the command before the time or
        // reason is looked at.
        java.util.UUID muteUuid = PlayerNameResolver.getUuidByName(targetName);

        if (muteUuid == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        // Try to get the player name from user manager
        User muteUser = EssentialsPlus.getUserManager().getUserIfExists(muteUuid);
        // A stored username is preferred for the messages. Without a stored user, the name as
        // typed is used.
        String muteUsername = muteUser != null ? muteUser.getUsername() : targetName;

        // The format is checked first, so parseTime only ever sees strings that passed this test.
        if (!TimeUtil.isValidTimeFormat(time.get(context))) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.invalid_time_format");
            return CompletableFuture.completedFuture(null);
        }
        long timeMillis = TimeUtil.parseTime(time.get(context));
        // An existing mute is not replaced or extended, so the sender must unmute before muting
        // again with a new time.
        if (EssentialsPlus.getUserManager().isMuted(muteUuid)) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.mute.error.already_muted");
            return CompletableFuture.completedFuture(null);
        }
        String muteReason = (reason.get(context) != null) ? reason.get(context) : "No reason specified";
        // Only one trailing double quote is removed, so a reason of spam" becomes spam. A leading
        // quote is kept.
        if (muteReason.endsWith("\"")) {
            muteReason = muteReason.substring(0, muteReason.length() - 1);
        }
        // This copy is never reassigned, so the lambda below can capture it.
        String finalMuteReason = muteReason;

        // Interception for CommandMute
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            EssentialsPlus.getUserManager().muteUser(muteUuid, muteUsername, timeMillis, finalMuteReason);
            // The confirmation shows the duration as the sender typed it, not the parsed
            // milliseconds.
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.mute.success", Map.of(
                    "{player}", muteUsername,
                    "{time}", time.get(context)
            ));

            // Also try to notify the target if they're online
            PlayerRef onlineRef = Universe.get().getPlayer(muteUuid);
            if (onlineRef != null) {
                MessageUtils.sendTranslated(onlineRef, "essentialsplus.mute.success.target", Map.of(
                        "{time}", time.get(context),
                        "{reason}", finalMuteReason
                ));
            }
        });

        return CompletableFuture.completedFuture(null);
    }


}
