package de.rennetia.essentialsplus.features.moderation.kick;

import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for kick operations.
 * Provides centralized kick logic for both individual and mass kicks.
 */
public class KickUtils {

    /**
     * Kicks all players from a specific world, except the sender and players
     * with the essentialsplus.kick.bypass permission.
     *
     * @param world The world to kick players from
     * @param senderUuid The UUID of the player executing the kick-all (to exclude them), can be null for console
     * @param reason The kick reason
     * @param kickedBy The name of the player/console executing the kick
     * @return The number of players kicked
     */
    public static int kickPlayersInWorld(@Nonnull World world, @Nullable UUID senderUuid, @Nonnull String reason, @Nonnull String kickedBy) {
        List<PlayerRef> playersToKick = new ArrayList<>();
        
        // Collect players to kick (filter out sender and bypassed players)
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            if (senderUuid != null && playerRef.getUuid().equals(senderUuid)) {
                continue;
            }

            if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.kick.bypass") == true) {
                continue;
            }
            
            playersToKick.add(playerRef);
        }
        
        // Build kick message
        String kickMessage = buildKickMessage(reason, kickedBy);

        // Kick all collected players
        int kickedCount = 0;
        for (PlayerRef playerRef : playersToKick) {
            try {
                // Check if player is still valid before kicking
                if (playerRef != null && playerRef.isValid() && playerRef.getPacketHandler() != null) {
                    PlayerUtils.kickPlayer(playerRef, kickMessage);
                    kickedCount++;
                }
            } catch (Exception e) {
                // Continue with next player if one fails
                continue;
            }
        }
        
        return kickedCount;
    }

    /**
     * Builds the kick message shown to the player.
     */
    public static String buildKickMessage(@Nonnull String reason, @Nonnull String kickedBy) {
        return "You have been kicked from the server.\n" +
               "Reason: " + reason + "\n" +
               "Kicked by: " + kickedBy;
    }

    
    /**
     * Broadcasts a kick notification to all online players.
     */
    public static void broadcastKick(@Nonnull String playerName, @Nonnull String reason, @Nonnull String kickedBy) {
        Universe.get().getWorlds().values().forEach(world -> {
            world.getPlayerRefs().forEach(ref -> {
                MessageUtils.sendTranslatedWithOldTag(ref, "essentialsplus.kick.broadcast",
                    Map.of(
                        "{player}", playerName,
                        "{reason}", reason,
                        "{kickedby}", kickedBy
                    )
                );
            });
        });
    }

    /**
     * Broadcasts a mass kick notification to all online players.
     */
    public static void broadcastMassKick(int count, @Nullable String worldName, @Nonnull String reason, @Nonnull String kickedBy) {
        Universe.get().getWorlds().values().forEach(world -> {
            world.getPlayerRefs().forEach(ref -> {
                if (worldName != null) {
                    MessageUtils.sendTranslatedWithOldTag(ref, "essentialsplus.kick.broadcast.all.world",
                        Map.of(
                            "{count}", String.valueOf(count),
                            "{world}", worldName,
                            "{reason}", reason,
                            "{kickedby}", kickedBy
                        )
                    );
                } else {
                    MessageUtils.sendTranslatedWithOldTag(ref, "essentialsplus.kick.broadcast.all",
                        Map.of(
                            "{count}", String.valueOf(count),
                            "{reason}", reason,
                            "{kickedby}", kickedBy
                        )
                    );
                }
            });
        });
    }
}
