/*
 * Shows the executing player their stored total playtime and the time elapsed since their last
 * recorded join. The constructor registers two aliases and a permission. It also attaches the
 * other-player lookup as a usage variant and the leaderboard as a subcommand. execute loads the
 * player's User record by UUID and reports missing data. Otherwise it formats both durations
 * through TimeUtil and sends a header, the total and the session line, in that order.
 */
package de.rennetia.essentialsplus.features.player.info.playtime.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.info.playtime.commands.subcommands.PlaytimeTopCommand;
import de.rennetia.essentialsplus.features.player.info.playtime.commands.variants.PlaytimeOtherCommand;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandPlaytime extends AbstractPlayerCommand {

    public CommandPlaytime() {
        super("playtime", "Display your total playtime and current session time.");
        addAliases("eplaytime", "pt");
        requirePermission("essentialsplus.playtime.self");

        addUsageVariant(new PlaytimeOtherCommand());
        addSubCommand(new PlaytimeTopCommand());
    }

    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Ausführung über die Command-Interception
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // User des ausführenden Spielers laden
            User user = EssentialsPlus.getUserManager().getUserIfExists(playerRef.getUuid());
            // A null User means no stored record for this UUID, so no durations can be read; the
            // message uses the player's own username and the command stops there.
            if (user == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.playtime.no_data",
                        Map.of("{player}", playerRef.getUsername()));
                return;
            }

            // Daten aus User-Objekt holen
            long totalPlaytime = user.getTotalPlaytime();
            String totalFormatted = TimeUtil.formatTimeReadable(playerRef, totalPlaytime);

            // Session-Zeit berechnen
            long sessionPlaytime = System.currentTimeMillis() - user.getLastJoinTimestamp();
            String sessionFormatted = TimeUtil.formatTimeReadable(playerRef, sessionPlaytime);

            // Ausgabe
            MessageUtils.sendTranslated(playerRef, "essentialsplus.playtime.header");
            MessageUtils.sendTranslated(playerRef, "essentialsplus.playtime.total",
                    Map.of("{time}", totalFormatted));
            MessageUtils.sendTranslated(playerRef, "essentialsplus.playtime.session",
                    Map.of("{time}", sessionFormatted));
        });
    }
}
