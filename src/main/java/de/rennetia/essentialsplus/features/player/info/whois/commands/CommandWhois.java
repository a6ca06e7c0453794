/*
 * Implements a permission-gated "whois" command that resolves a typed name to a UUID and sends the
 * sender a fixed sequence of translated lines about that player. executeAsync hands the lookup to
 * the interception manager, which may run executeWhoisLogic; the returned future is already
 * completed and carries no result of the lookup. Status flags come from several feature managers
 * keyed by UUID. Join times, playtime and IP come from the stored User and are sent only when one
 * exists. Language and location are sent only while the player is online and valid.
 */
package de.rennetia.essentialsplus.features.player.info.whois.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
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
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.status.freecam.FreecamListener;
import de.rennetia.essentialsplus.features.player.status.freeze.FreezeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandWhois extends AbstractAsyncCommand {
    private final RequiredArg<String> otherPlayerName;

    public CommandWhois() {
        super("whois", "Display player information");
        // The argument is a free string rather than an online-player type, so offline names can be
        // typed; only the tab suggestions come from ArgTypeOnlinePlayer, and the name is resolved
        // later by PlayerNameResolver.
        this.otherPlayerName = this.withRequiredArg("name", "The name of the other player", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

        this.requirePermission("essentialsplus.whois");

        this.addAliases("ewhois");
    }

    @Override
    protected @NonNullDecl CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender cs = context.sender();
        // The body is passed as a callback so the interception manager decides, under this
        // command's name, whether it runs; the sender is captured first so the callback can use
        // it.
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            executeWhoisLogic(cs, this.otherPlayerName.get(context));
        });
        return CompletableFuture.completedFuture(null);
    }

    /**
     * An unresolvable name produces only the not-found error and no header; otherwise lines go out
     * in order: header, UUID, name, nickname, optional language, five Yes/No flags, optional
     * stored-user data, optional location.
     */
    private void executeWhoisLogic(CommandSender cs, String targetName) {
        UUID targetUUID = PlayerNameResolver.getUuidByName(targetName);
        if (targetUUID == null) {
            MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        User targetUser = EssentialsPlus.getUserManager().getUserIfExists(targetUUID);
        // Without a stored User the typed name is shown as entered, since there is no saved
        // username to prefer.
        String targetUsername = targetUser != null ? targetUser.getUsername() : targetName;

        MessageUtils.sendTranslated(cs, "essentialsplus.whois.header");
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.uuid", Map.of("{uuid}", targetUUID.toString()));
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.name", Map.of("{name}", targetUsername));

        // Nickname
        NickManager nickManager = NickManager.getInstance();
        ConfigManager.NicknameConfig nickConfig = EssentialsPlus.getConfigManager().getNickname();
        if (nickManager.hasNickname(targetUUID)) {
            String nickname = nickManager.getNickname(targetUUID);
            // The configured prefix and suffix wrap the raw nickname, e.g. prefix "~", nickname
            // "Bob" and empty suffix give "~Bob".
            String displayNick = nickConfig.getPrefix() + nickname + nickConfig.getSuffix();
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.nickname", Map.of("{nickname}", displayNick));
        } else {
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.nickname.none");
        }
        
        // The null check must come before isValid, because getPlayer returns null for players who
        // are not online and calling isValid on that would throw.
        if (Universe.get().getPlayer(targetUUID) != null && Universe.get().getPlayer(targetUUID).isValid()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.language", Map.of("{language}", Universe.get().getPlayer(targetUUID).getLanguage()));
        }

        // Each flag is a literal English "Yes" or "No" inserted into the translated message, so
        // only the surrounding text follows the sender's language.
        String afkStatus = AFKManager.getInstance().isAFK(targetUUID) ? "Yes" : "No";
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.afk", Map.of("{status}", afkStatus));

        String muteStatus = EssentialsPlus.getUserManager().isMuted(targetUUID) ? "Yes" : "No";
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.muted", Map.of("{status}", muteStatus));

        String banStatus = EssentialsPlus.getUserManager().isTempBanned(targetUUID) ? "Yes" : "No";
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.tempban", Map.of("{status}", banStatus));

        String freecamStatus = FreecamListener.isInFreecam(targetUUID) ? "Yes" : "No";
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.freecam", Map.of("{status}", freecamStatus));

        String freezeStatus = FreezeManager.getInstance().isFrozen(targetUUID) ? "Yes" : "No";
        MessageUtils.sendTranslated(cs, "essentialsplus.whois.freeze", Map.of("{status}", freezeStatus));

        // Stored-user data is skipped entirely for players who never got a User record, so their
        // output has no join, playtime or IP lines.
        if (targetUser != null) {
            // Joins & Playtime
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.firstjoin", Map.of("{time}", formatTimestamp(targetUser.getFirstJoinTimestamp())));
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.lastjoin", Map.of("{time}", formatTimestamp(targetUser.getLastJoinTimestamp())));
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.playtime", Map.of("{time}", TimeUtil.formatTimeReadable(cs, targetUser.getTotalPlaytime())));

            // IP
            String currentIp = targetUser.getCurrentIP() != null ? targetUser.getCurrentIP() : "Unknown";
            MessageUtils.sendTranslated(cs, "essentialsplus.whois.current_ip", Map.of("{ip}", currentIp));
        }

        // Location
        if (Universe.get().getPlayer(targetUUID) != null && Universe.get().getPlayer(targetUUID).isValid()) {
            PlayerRef whoisPlayer = Universe.get().getPlayer(targetUUID);
             MessageUtils.sendTranslated(cs, "essentialsplus.whois.location", Map.of(
                 "{world}", Universe.get().getWorld(whoisPlayer.getWorldUuid()).getName(), 
                 "{x}", String.valueOf((int)whoisPlayer.getTransform().getPosition().x), 
                 "{y}", String.valueOf((int)whoisPlayer.getTransform().getPosition().y), 
                 "{z}", String.valueOf((int)whoisPlayer.getTransform().getPosition().z)
                 ));
        }
    }

    private String formatTimestamp(long timestamp) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
        // timestamp is read as epoch milliseconds and shown in the JVM's default time zone as
        // day.month.year hour:minute:second.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdf.format(new Date(timestamp));
    }
}
