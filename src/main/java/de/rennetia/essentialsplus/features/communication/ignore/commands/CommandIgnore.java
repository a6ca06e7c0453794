/*
 * Handles the ignore command for players. It adds the list, remove and clear subcommands, and it
 * reads a target name, an optional duration and an optional silent flag. The feature switch is
 * checked first. All later work runs in a lambda passed to CommandInterceptionManager under the
 * command's name. Inside the lambda, each check stops at the first failure and sends its own
 * translated message: name lookup, self-ignore, target bypass, duplicate ignore, duration parsing,
 * duration limit and silent-mode permission. Only after all of these pass does
 * IgnoreManager.ignorePlayer store the entry, and the success message reports the formatted
 * duration.
 */
package de.rennetia.essentialsplus.features.communication.ignore.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands.IgnoreClearCommand;
import de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands.IgnoreListCommand;
import de.rennetia.essentialsplus.features.communication.ignore.commands.subcommands.IgnoreRemoveCommand;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandIgnore extends AbstractPlayerCommand {
    /**
     * The value stays a raw string. Tab suggestions come from ArgTypeOnlinePlayer, but execute
     * turns the text into a UUID through PlayerNameResolver, not through the argument type.
     */
    private final RequiredArg<String> targetPlayerArg =
            this.withRequiredArg("player", "The player to ignore", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    /**
     * When this is missing or empty, IgnoreManager's default duration is used instead. Both the
     * parsed value and the default still pass through isValidDuration.
     */
    private final OptionalArg<String> timeArg =
            this.withOptionalArg("time", "Duration (e.g., 7d, 30d, 1y)", ArgTypes.STRING);

    /**
     * Giving this flag at all, whether true or false, triggers the silent-mode permission check.
     * When it is left out, the configured default applies with no permission check.
     */
    private final OptionalArg<Boolean> silentArg =
            this.withOptionalArg("silent", "Enable silent mode (ignored player doesn't know)", ArgTypes.BOOLEAN);

    public CommandIgnore() {
        super("ignore", "Ignore a player");
        // This permission covers the base command only. Each subcommand requires its own
        // permission in its constructor.
        this.requirePermission("essentialsplus.ignore.self");
        this.addSubCommand(new IgnoreListCommand());
        this.addSubCommand(new IgnoreRemoveCommand());
        this.addSubCommand(new IgnoreClearCommand());
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // Check if ignore feature is enabled
        if (!IgnoreManager.isEnabled()) {
            // The feature switch is checked before interception, so a disabled feature returns
            // without ever reaching CommandInterceptionManager.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.feature_disabled");
            return;
        }

        // Each early return below leaves only this lambda. What happens around its execution is
        // decided by executeWithInterception.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Get target player name
            String targetName = this.targetPlayerArg.get(context);

            // Try to find UUID by name
            UUID targetUuid = PlayerNameResolver.getUuidByName(targetName);
            // A null UUID means no player is known by that name, so nothing further is checked.
            if (targetUuid == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_name_not_found",
                        Map.of("{player}", targetName));
                return;
            }

            User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUuid);
            // The name shown in messages and stored with the ignore prefers the username on
            // record. The typed text is used only when no User exists for that UUID.
            String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

            // Check if trying to ignore self
            if (targetUuid.equals(playerRef.getUuid())) {
                // The self check compares UUIDs after resolution, so any name that resolves to the
                // sender's own UUID is rejected.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.self");
                return;
            }

            // Check if target has bypass
            if (IgnoreManager.hasIgnoreBypass(targetUuid)) {
                // Bypass is checked on the target, not the sender. A player with bypass cannot be
                // ignored by anyone.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.bypass",
                        Map.of("{player}", targetUsername));
                return;
            }

            // Check if already ignored
            if (IgnoreManager.isIgnored(playerRef.getUuid(), targetUuid)) {
                // An existing ignore is not refreshed or extended. To change its duration, the
                // entry must be removed first.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.already_ignored",
                        Map.of("{player}", targetUsername));
                return;
            }

            // Parse time argument
            String timeString = this.timeArg.get(context);
            long durationMillis;

            // An empty string is treated the same as an omitted argument and falls back to the
            // default duration.
            if (timeString != null && !timeString.isEmpty()) {
                try {
                    durationMillis = TimeUtil.parseTime(timeString);
                } catch (IllegalArgumentException e) {
                    // TimeUtil.parseTime reports malformed input by throwing
                    // IllegalArgumentException. The raw text is echoed back in the error message.
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.error.invalid_time_format",
                            Map.of("{time}", timeString));
                    return;
                }
            } else {
                // Use default duration
                durationMillis = IgnoreManager.getDefaultDuration();
            }

            // Validate duration
            if (!IgnoreManager.isValidDuration(durationMillis)) {
                // This rejection also applies when the configured default duration fails
                // validation. The message shows the configured maximum formatted by TimeUtil.
                String maxTime = TimeUtil.formatTime(IgnoreManager.getMaximumDuration());
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.error.duration_too_long",
                        Map.of("{max}", maxTime));
                return;
            }

            // Parse silent argument
            Boolean silentOverride = this.silentArg.get(context);
            boolean silent;

            // For example, "/ignore Name 7d false" from a player without
            // essentialsplus.ignore.silentmode is rejected, even though it asks for non-silent
            // mode, because only an omitted flag skips the check.
            if (silentOverride != null) {
                // User explicitly provided silent parameter
                // Check permission to use silent mode
                boolean canUseSilentMode = PermissionsModule.get().hasPermission(
                        playerRef.getUuid(), "essentialsplus.ignore.silentmode"
                );

                if (!canUseSilentMode) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.error.no_permission");
                    return;
                }

                silent = silentOverride;
            } else {
                // Use default silent mode
                silent = IgnoreManager.isSilentModeDefault();
            }

            // Ignore the player
            boolean success = IgnoreManager.ignorePlayer(playerRef.getUuid(), targetUuid, targetUsername, durationMillis, silent);

            // All preconditions have already been checked at this point, so a false return gets
            // only the generic error message.
            if (!success) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.generic");
                return;
            }

            // Send success message
            String formattedDuration = TimeUtil.formatTime(durationMillis);
            // The message variant follows the effective silent flag, including a value that came
            // from the default rather than from the argument.
            if (silent) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.success.silent",
                        Map.of("{player}", targetUsername, "{time}", formattedDuration));
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.ignore.success",
                        Map.of("{player}", targetUsername, "{time}", formattedDuration));
            }
        });
    }
}
