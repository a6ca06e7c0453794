/*
 * Implements the list command, which replies to its sender with a count and a comma-separated line
 * of online player names. The work runs inside CommandInterceptionManager.executeWithInterception.
 * Names come from NickManager display names, with the translated AFK tag in front of AFK players.
 * Vanished players are dropped unless the sender is a player with the vanish self permission. The
 * reply goes out through MessageUtils translation keys, and executeAsync returns a future that is
 * already completed.
 */
package de.rennetia.essentialsplus.features.player.list.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandList extends AbstractAsyncCommand {

    public CommandList() {
        super("list", "List all online players");
        requirePermission("essentialsplus.list");
        addAliases("online", "playerlist", "plist", "who", "elist");
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        CommandSender sender = context.sender();

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            Collection<PlayerRef> players = Universe.get().getPlayers();

            // This check runs before vanish filtering, so when every online player is vanished the
            // sender gets the success message with count 0 and an empty list instead of this
            // error.
            if (players.isEmpty()) {
                MessageUtils.sendTranslated(sender, "essentialsplus.list.error.no_players");
                return;
            }

            AFKManager afkManager = AFKManager.getInstance();
            VanishManager vanishManager = VanishManager.getInstance();
            String afkTag = MessageUtils.getTranslated(sender, "essentialsplus.afk.tag");
            StringBuilder playerNames = new StringBuilder();
            int visibleCount = 0;
            for (PlayerRef p : new ArrayList<>(players)) {
                // A vanished player is hidden from the console and from any player sender without
                // essentialsplus.vanish.self; only a player sender holding that permission sees
                // vanished players.
                if (vanishManager.isVanished(p) && (!context.isPlayer() || !PermissionsModule.get().hasPermission(context.sender().getUuid(), "essentialsplus.vanish.self"))) {
                    continue;
                }
                // The separator is written before every entry except the first visible one, so
                // visible A followed by AFK player B gives "A, <afk tag> B".
                if (visibleCount > 0) playerNames.append(", ");
                if (afkManager.isAFK(p)) {
                    playerNames.append(afkTag).append(" ");
                }
                playerNames.append(NickManager.getInstance().getDisplayName(p.getUuid(), p.getUsername()));
                // Counts only players that were actually appended, so the reported count matches
                // the names shown, not the online total.
                visibleCount++;
            }

            MessageUtils.sendTranslated(sender, "essentialsplus.list.success", Map.of(
                    "{count}", String.valueOf(visibleCount),
                    "{players}", playerNames.toString()
            ));
        });

        // Returned straight away; the future reflects nothing of what the interception manager
        // does with the body.
        return CompletableFuture.completedFuture(null);
    }
}
