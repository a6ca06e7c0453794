/*
 * Shows a player their current nickname next to their real username, but only when the nickname
 * feature is on and they have a nickname. The no-argument form runs here as a player command, and
 * a registered usage variant handles lookups by nickname. The work is wrapped in a callback passed
 * to the command interception manager instead of being run directly.
 */
package de.rennetia.essentialsplus.features.player.realname;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.realname.variants.RealnameByNicknameCommand;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to show a player their own real username when they have a nickname.
 * Usage: /realname
 * Also supports looking up the owner of a nickname using /realname <nickname>
 */
public class CommandRealname extends AbstractPlayerCommand {
    
    public CommandRealname() {
        super("realname", "Show your own real username (if you have a nickname).");
        this.addAliases("realn", "rname", "erealname");
        this.requirePermission("essentialsplus.realname");
        
        // The variant takes a required nickname argument, so /realname with an argument is handled
        // there and this execute covers only the bare form.
        addUsageVariant(new RealnameByNicknameCommand());
    }
    
    @Override
    @NonNullDecl
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // Everything below runs inside this callback, registered under this command's name. The
        // playerRef supplied by AbstractPlayerCommand is the only value used for lookups and
        // replies.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Check if nicknames are enabled
            ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();
            if (!config.isEnabled()) {
                // Like every reply in this command, the disabled notice goes to the player who ran
                // it.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.nick.disabled");
                return;
            }
            
            NickManager nickManager = NickManager.getInstance();
            
            // Check if player has a nickname
            if (!nickManager.hasNickname(playerRef.getUuid())) {
                // A player without a nickname gets this message instead, since there is no hidden
                // name to reveal.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.realname.no_nickname");
                return;
            }
            
            // Get the nickname
            String nickname = nickManager.getNickname(playerRef.getUuid());
            
            // Send success message
            MessageUtils.sendTranslated(playerRef, "essentialsplus.realname.self", Map.of(
                    "{nickname}", nickname,
                    "{realname}", playerRef.getUsername()
            ));
        });
    }
}
