package de.rennetia.essentialsplus.features.player.info.ipinfo.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.IPHistory;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandIpInfo extends AbstractAsyncCommand {
    private final RequiredArg<String> otherPlayerName;

    public CommandIpInfo() {
        super("ipinfo", "Display a player's IP history and players sharing those IPs");
        this.otherPlayerName = this.withRequiredArg("player", "The name of the player", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

        this.requirePermission("essentialsplus.ipinfo");

        this.addAliases("eipinfo");
    }

    @Override
    protected @NonNullDecl CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            executeIpInfoLogic(cs, this.otherPlayerName.get(context));
        });
        return CompletableFuture.completedFuture(null);
    }

    private void executeIpInfoLogic(CommandSender cs, String targetName) {
        UUID targetUUID = PlayerNameResolver.getUuidByName(targetName);
        if (targetUUID == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUUID);
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        if (targetUser == null || targetUser.getIpHistory().isEmpty()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.ipinfo.no_history", Map.of("{player}", targetUsername));
            return;
        }

        // Newest address first
        List<IPHistory> history = new ArrayList<>(targetUser.getIpHistory());
        history.sort(Comparator.comparingLong(IPHistory::getLastUsed).reversed());

        List<User> allUsers = EssentialsPlus.getUserManager().getAllUsers();

        MessageUtils.sendTranslated(cs, "essentialsplus.ipinfo.header", Map.of("{player}", targetUsername));
        for (IPHistory entry : history) {
            MessageUtils.sendTranslated(cs, "essentialsplus.ipinfo.entry", Map.of(
                    "{ip}", entry.getIp(),
                    "{time}", formatTimestamp(entry.getLastUsed())
            ));

            List<String> sharedWith = new ArrayList<>();
            for (User other : allUsers) {
                if (targetUUID.equals(other.getUuid())) {
                    continue;
                }
                for (IPHistory otherEntry : other.getIpHistory()) {
                    if (entry.getIp().equals(otherEntry.getIp())) {
                        sharedWith.add(other.getUsername());
                        break;
                    }
                }
            }

            if (sharedWith.isEmpty()) {
                MessageUtils.sendTranslated(cs, "essentialsplus.ipinfo.shared.none");
            } else {
                MessageUtils.sendTranslated(cs, "essentialsplus.ipinfo.shared",
                        Map.of("{players}", String.join(", ", sharedWith)));
            }
        }
    }

    private String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdf.format(new Date(timestamp));
    }
}
