/*
 * Implements the unipban command and its aliases, which remove an IP ban given either an address
 * or a player name. executeAsync decides which kind of input it has and checks that a matching ban
 * exists. Before removing anything, it reads the banned username from the record so the success
 * message can still show it. The removal and its message run inside
 * CommandInterceptionManager.executeWithInterception. If unbanIP finds the entry already gone at
 * that point, the unban-failed message is sent instead.
 */
package de.rennetia.essentialsplus.features.moderation.ipban.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.moderation.ipban.IPBan;
import de.rennetia.essentialsplus.features.moderation.ipban.IPBanManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandUnIPBan extends AbstractAsyncCommand {

    /**
     * A single string argument; the online-player suggestions help with the name form, while
     * addresses are typed in full.
     */
    private final RequiredArg<String> target = withRequiredArg("ip or player", "The IP address or player name to unban", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public CommandUnIPBan() {
        super("unipban", "Remove an IP ban");
        this.addAliases("eunipban", "unbanip", "pardonip", "ipunban", "eipunban");
        this.requirePermission("essentialsplus.ipban");
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();

        String targetInput = target.get(context);
        IPBanManager ipBanManager = EssentialsPlus.getIPBanManager();

        // Determine if input is an IP or player name
        String ipToUnban;
        if (targetInput.contains(".")) {
            // Assume it's an IP
            ipToUnban = targetInput;
            if (!ipBanManager.isBanned(ipToUnban)) {
                ipToUnban = null;
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.error.not_banned", Map.of("{ip}", targetInput));
                return CompletableFuture.completedFuture(null);
            }
        } else {
            // Assume it's a player name - find banned IP by UUID
            UUID playerUUID = PlayerNameResolver.getUuidByName(targetInput);
            if (playerUUID == null) {
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetInput));
                return CompletableFuture.completedFuture(null);
            }
            // Looks the ban up by the UUID stored in the record. Only one IP is removed per run,
            // even if that UUID has several bans.
            ipToUnban = ipBanManager.getBannedIPByUUID(playerUUID);
            if (ipToUnban == null) {
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.error.player_not_banned", Map.of("{player}", targetInput));
                return CompletableFuture.completedFuture(null);
            }
        }

        // Get information before unban for success message
        IPBan ban = ipBanManager.getBan(ipToUnban);
        // Read before the removal because the record is gone afterwards; "Unknown" covers a ban
        // that vanished in between.
        String username = ban != null ? ban.getUsername() : "Unknown";

        final String finalIP = ipToUnban;
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // unbanIP returns false if the IP was removed after the checks above, and that selects
            // the failure message.
            if (ipBanManager.unbanIP(finalIP)) {
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.ipban.unban_success",
                        Map.of("{ip}", finalIP, "{player}", username));
            } else {
                MessageUtils.sendTranslated(cs, "essentialsplus.ipban.error.unban_failed");
            }
        });

        return CompletableFuture.completedFuture(null);
    }
}
