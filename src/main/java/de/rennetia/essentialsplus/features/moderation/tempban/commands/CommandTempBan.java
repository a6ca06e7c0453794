/*
 * Handles the tempban command by resolving a name to a UUID and validating the duration string
 * with TimeUtil. It rejects targets that are already temp-banned. Then, inside the callback given
 * to CommandInterceptionManager.executeWithInterception, it records the ban through the user
 * manager, confirms to the sender and kicks the target if they are online. The target need not be
 * online when the ban is stored, because the kick step looks the player up separately through
 * Universe.get().getPlayer. No bypass permission is checked here.
 */
package de.rennetia.essentialsplus.features.moderation.tempban.commands;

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
import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandTempBan extends AbstractAsyncCommand {
    private final RequiredArg<String> targetPlayerName;
    private final RequiredArg<String> time;
    private final OptionalArg<String> reason;
    
    public CommandTempBan() {
        super("tempban", "Temporarily ban a player");
        this.addAliases("etempban");
        this.requirePermission("essentialsplus.tempban");
        this.setAllowsExtraArguments(true);
        this.targetPlayerName = this.withRequiredArg("player", "The name of the player to ban", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        // The duration stays a raw string; ArgTypeTimeDuration only supplies suggestions, and
        // parsing waits until TimeUtil.isValidTimeFormat accepts it.
        this.time = this.withRequiredArg("time", "The ban duration", ArgTypes.STRING).withSuggestionOverride(ArgTypeTimeDuration.INSTANCE);
        this.reason = this.withOptionalArg("reason", "The reason for banning the player", ArgTypes.STRING);
    }

    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();

        String targetName = this.targetPlayerName.get(context);
        UUID targetUUID = PlayerNameResolver.getUuidByName(targetName);

        if (targetUUID == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found",
                Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        // Get username from User object if available, otherwise use the name
        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUUID);
        // A stored User's username is preferred, so the name saved with the ban follows the stored
        // record rather than the typed spelling when a record exists.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        if (!TimeUtil.isValidTimeFormat(this.time.get(context))) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.invalid_time_format");
            return CompletableFuture.completedFuture(null);
        }

        // parseTime is reached only after validation, and its result is passed unchanged as
        // timeMillis to tempBanUser.
        long timeMillis = TimeUtil.parseTime(this.time.get(context));

        // An existing temp ban is not extended or replaced; the command just reports it and stops.
        if (EssentialsPlus.getUserManager().isTempBanned(targetUUID)) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.tempban.error.already_banned");
            return CompletableFuture.completedFuture(null);
        }

        String banReason = this.reason.get(context) != null ? this.reason.get(context) : "No reason specified";

        // As in kick, one trailing double quote is dropped, so griefing" becomes griefing.
        if(banReason.endsWith("\"")) {
            banReason = banReason.substring(0, banReason.length() - 1);
        }

        // Console senders are recorded under the fixed name Console, while players are recorded by
        // their username.
        String bannedBy = context.isPlayer() ? context.sender().getUsername() : "Console";

        // Store target info for interception
        final String finalBanReason = banReason;
        // The ban, the confirmation and the kick all live in the callback, so none of them happen
        // unless the interception manager runs it.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Only execute tempban if not cancelled
            EssentialsPlus.getUserManager().tempBanUser(targetUUID, targetUsername, timeMillis, finalBanReason, bannedBy);

            // The duration is echoed exactly as typed, for example 1d, not as the parsed
            // millisecond value.
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.tempban.success",
                Map.of("{player}", targetUsername, "{time}", this.time.get(context)));

            // If player is online, kick them
            PlayerRef onlineTarget = Universe.get().getPlayer(targetUUID);
            // Offline targets keep the stored ban and are simply not kicked.
            if (onlineTarget != null && onlineTarget.isValid()) {
                // This message is built inline rather than through KickUtils.buildKickMessage, so
                // it carries the duration line as well.
                String banMessage = "You have been temporarily banned.\nReason: " + finalBanReason + "\nDuration: " + this.time.get(context) + "\nBanned by: " + bannedBy;
                PlayerUtils.kickPlayer(onlineTarget, banMessage);
            }
        });

        return CompletableFuture.completedFuture(null);
    }
}
