/*
 * Implements the ipban command with aliases eipban and banip, guarded by the essentialsplus.ipban
 * permission. executeAsync resolves the typed name to a UUID. It takes the IP from the live
 * connection if the player is online, otherwise from the most recently used entry in the stored IP
 * history. It stops with an error when no IP is found or the IP is already banned. The ban, the
 * success message and the kick of an online target run inside
 * CommandInterceptionManager.executeWithInterception, so nothing is stored unless that wrapper
 * runs the action. The returned future is always already complete.
 */
package de.rennetia.essentialsplus.features.moderation.ipban.commands;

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
import de.rennetia.essentialsplus.common.user.IPHistory;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.moderation.ipban.IPBanManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandIPBan extends AbstractAsyncCommand {

    /**
     * Parsed as a plain string, so offline players can be named too; the online-player type only
     * supplies suggestions.
     */
    private final RequiredArg<String> targetPlayerName = withRequiredArg(
            "player",
            "The name of the player to IP ban",
            ArgTypes.STRING
    ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
    private final OptionalArg<String> reason = withOptionalArg(
            "reason",
            "The reason for banning the player",
            ArgTypes.STRING
    );

    public CommandIPBan() {
        super("ipban", "Permanently ban a player's IP address");
        this.addAliases("eipban", "banip");
        this.requirePermission("essentialsplus.ipban");
        setAllowsExtraArguments(true);
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();
        String targetName = targetPlayerName.get(context);

        // Bans and user data are tracked by UUID, so the name is resolved first, and an unknown
        // name ends the command.
        UUID targetUUID = PlayerNameResolver.getUuidByName(targetName);
        if (targetUUID == null) {
            MessageUtils.sendTranslatedWithOldTag(context
                    .sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return CompletableFuture.completedFuture(null);
        }

        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUUID);
        // The stored username is preferred for the ban record, and the typed name is used only for
        // players without user data.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        // Get player if online, otherwise from data
        PlayerRef onlineTarget = Universe.get().getPlayer(targetUUID);
        String ip;

        // An online player's current connection address takes priority over anything in the
        // history.
        if (onlineTarget != null) {
            ip = PlayerUtils.getPlayerIpAddress(onlineTarget);
        } else if (targetUser != null) {
            // Get ip from latest ipHistory
            List<IPHistory> ipHistory = targetUser.getIpHistory();
            // Picks the entry with the largest lastUsed, e.g. entries used at 1000 and 2500 give
            // the IP of the 2500 one. An empty history yields null.
            ip = ipHistory.stream()
                    .max(Comparator.comparingLong(IPHistory::getLastUsed))
                    .map(IPHistory::getIp)
                    .orElse(null);
        } else {
            // Offline and without user data, so there is no IP to ban.
            ip = null;
        }

        if (ip == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.error.no_ip");
            return CompletableFuture.completedFuture(null);
        }

        IPBanManager ipBanManager = EssentialsPlus.getIPBanManager();

        // Refuses a second ban instead of letting banIP overwrite the existing record's reason,
        // date and banner.
        if (ipBanManager.isBanned(ip)) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.error.already_banned", Map.of("{ip}", ip));
            return CompletableFuture.completedFuture(null);
        }

        // A missing reason becomes the default text; banIP applies the same default for blank
        // reasons.
        String banReason = reason.get(context) != null ? reason.get(context) : "No reason specified";

        // Drops one trailing double quote, e.g. spam" becomes spam; a leading quote is kept.
        if(banReason.endsWith("\"")) {
            banReason = banReason.substring(0, banReason.length() - 1);
        }

        // Copied into a final local because the lambda below captures it.
        final String finalBanReason = banReason;

        final String bannedByName = context.isPlayer() ? context.sender().getUsername() : "Console";
        // Console bans store a null banner UUID and the name "Console".
        final UUID bannedByUuid = context.isPlayer() ? context.sender().getUuid() : null;

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            ipBanManager.banIP(ip, targetUUID, targetUsername, finalBanReason, bannedByUuid, bannedByName);

            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.success",
                    Map.of("{player}", targetUsername, "{ip}", ip));

            // Kick player if online
            if (onlineTarget != null && onlineTarget.isValid()) {
                // The reference was fetched before the action ran, so isValid is checked again
                // before kicking.
                PlayerUtils.kickPlayer(onlineTarget,
                        "Your IP address has been permanently banned.\nReason: " + finalBanReason +
                        "\nBanned by: " + bannedByName);
            }
        });

        return CompletableFuture.completedFuture(null);
    }
}
