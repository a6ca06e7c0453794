/*
 * Handles the "all" kick subcommand. It reads an optional world name and an optional reason.
 * Inside the shared "kick" interception wrapper, it kicks every player in either the named world
 * or each world Universe returns, using KickUtils. It then reports the count to the sender and
 * broadcasts the mass kick when at least one player was removed. The reason and the kicker's
 * identity are fixed before the wrapper runs, so the deferred lambda reads only effectively final
 * values.
 */
package de.rennetia.essentialsplus.features.moderation.kick.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.moderation.kick.KickUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Kick-all subcommand for kicking all players from the server or a specific world.
 */
public class KickAllCommand extends CommandBase {

    /**
     * Optional "world" argument; when it is absent, the kick spans every world.
     */
    private final OptionalArg<String> worldName;
    /**
     * Optional free-text reason; a default text replaces it when it is missing.
     */
    private final OptionalArg<String> reason;

    public KickAllCommand() {
        super("all", "Kick all players from the server or a specific world");
        this.requirePermission("essentialsplus.kick.all");
        this.setAllowsExtraArguments(true);

        this.worldName = this.withOptionalArg("world", "The name of the world to kick players from", ArgTypes.STRING);
        this.reason = this.withOptionalArg("reason", "The reason for kicking the players", ArgTypes.STRING);
    }


    @NonNullDecl
    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        CommandSender cs = context.sender();
        String worldFilter = this.worldName.get(context) != null ? this.worldName.get(context) : null;
        // The fallback text means kickReason is never null from here on.
        String kickReason = this.reason.get(context) != null ? this.reason.get(context) : "No reason specified";

        // Only a single trailing double quote is removed. For example, `spam"` becomes `spam`,
        // while a leading quote stays in place.
        if(kickReason.endsWith("\"")) {
            kickReason = kickReason.substring(0, kickReason.length() - 1);
        }

        // Console senders are recorded as "Console" and get a null UUID, which is passed to
        // KickUtils unchanged.
        String kickedBy = context.isPlayer() ? cs.getUsername() : "Console";
        // Capture sender UUID before lambda
        UUID senderUuid = context.isPlayer() ? cs.getUuid() : null;
        // kickReason is reassigned above, so this copy gives the lambda an effectively final
        // value.
        String finalKickReason = kickReason;

        // All kicking happens inside this lambda, handed to the interception manager under the
        // "kick" key; that manager decides whether and when it runs.
        CommandInterceptionManager.executeWithInterception(context, "kick", () -> {
            // AtomicInteger acts as a counter that the nested forEach lambda can update, which a
            // plain local int cannot.
            AtomicInteger kickedCount = new AtomicInteger();

            if (worldFilter != null) {
                World targetWorld = Universe.get().getWorld(worldFilter);
                if (targetWorld == null) {
                    MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.error.world_name_not_found",
                        Map.of("{world}", worldFilter));
                    // An unknown world ends the run after the error message, so nothing is kicked
                    // or broadcast.
                    return;
                }

                // Kick all players in the specific world
                kickedCount.set(KickUtils.kickPlayersInWorld(targetWorld, senderUuid, finalKickReason, kickedBy));

                // Send success message
                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.kick.success.all.world",
                    Map.of("{count}", String.valueOf(kickedCount.get()), "{world}", worldFilter));
            } else {
                // Kick all players in all worlds
                Universe.get().getWorlds().values().forEach(world -> {
                    // Per-world counts are summed. For example, worlds with 3 and 2 kicked players
                    // give a reported total of 5.
                    kickedCount.addAndGet(KickUtils.kickPlayersInWorld(world, senderUuid, finalKickReason, kickedBy));
                });

                MessageUtils.sendTranslatedWithOldTag(cs, "essentialsplus.kick.success.all",
                    Map.of("{count}", String.valueOf(kickedCount.get())));
            }

            // Broadcast mass kick to all online players
            if (kickedCount.get() > 0) {
                // worldFilter is null here when every world was targeted.
                KickUtils.broadcastMassKick(kickedCount.get(), worldFilter, finalKickReason, kickedBy);
            }
        });
    }
}
