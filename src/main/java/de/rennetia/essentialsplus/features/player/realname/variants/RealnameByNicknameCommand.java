/*
 * Resolves a typed name to a player for /realname <nickname>. The name is first looked up as a
 * nickname. If no owner is found, it is retried as a known username, and the reply says which
 * nickname that user has, if any. When a nickname owner is found, their stored user record
 * supplies the real username, and their current online state decides the status text.
 */
package de.rennetia.essentialsplus.features.player.realname.variants;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.nick.commands.ArgTypePlayerNickname;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Variant of CommandRealname that allows looking up a player by their nickname.
 * Usage: /realname <nickname>
 */
public class RealnameByNicknameCommand extends CommandBase {
    
    /**
     * Parsed by the plugin's own nickname argument type rather than as a plain string.
     */
    @Nonnull
    private final RequiredArg<String> nicknameArg = this.withRequiredArg("nickname", "The nickname whose owner you want to identify.", ArgTypePlayerNickname.INSTANCE);
    
    public RealnameByNicknameCommand() {
        // Only a description is given, which fits a usage variant registered under realname, and
        // it carries its own lookup permission.
        super("Reveal the real username behind a nickname.");
        this.requirePermission("essentialsplus.realname.lookup");
    }
    
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender cs = context.sender();
        
        // Check if nicknames are enabled
        ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();
        if (!config.isEnabled()) {
            MessageUtils.sendTranslated(cs, "essentialsplus.nick.disabled");
            return;
        }
        
        String nickname = nicknameArg.get(context);
        
        // Try to find by nickname first
        NickManager nickManager = NickManager.getInstance();
        // A null here means no player owns this nickname, and the username fallback below runs
        // instead.
        UUID uuid = nickManager.getUuidByNickname(nickname);
        
        if (uuid == null) {
            // Maybe they're asking about a real username?
            User realPlayer = EssentialsPlus.getUserManager().getUserIfExists(nickname);
            if (realPlayer != null) {
                // Check if this player has a nickname
                String existingNick = nickManager.getNickname(realPlayer.getUuid());
                if (existingNick != null) {
                    MessageUtils.sendTranslated(cs, "essentialsplus.realname.player_nickname", Map.of(
                            "{player}", realPlayer.getUsername(),
                            "{nickname}", existingNick
                    ));
                } else {
                    MessageUtils.sendTranslated(cs, "essentialsplus.realname.player_has_no_nickname", Map.of(
                            "{player}", realPlayer.getUsername()
                    ));
                }
            } else {
                MessageUtils.sendTranslated(cs, "essentialsplus.realname.not_found", Map.of(
                        "{nickname}", nickname
                ));
            }
            // Each fallback outcome has already replied, so the nickname-owner path below is
            // skipped.
            return;
        }
        
        // The nickname maps to a UUID but no user record was returned for it, so there is nothing
        // to report.
        User user = EssentialsPlus.getUserManager().getUser(uuid);
        if (user == null) {
            MessageUtils.sendTranslated(cs, "essentialsplus.error.player_data_not_found");
            return;
        }
        
        // The status is a fixed English word inserted into the message: online only when Universe
        // currently has a player for this UUID.
        String onlineStatus = Universe.get().getPlayer(uuid) != null ? "online" : "offline";
        MessageUtils.sendTranslated(cs, "essentialsplus.realname.found", Map.of(
                "{nickname}", nickname,
                "{realname}", user.getUsername(),
                "{status}", onlineStatus
        ));
    }
}
