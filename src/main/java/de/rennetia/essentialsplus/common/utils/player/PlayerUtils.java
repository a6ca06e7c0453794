package de.rennetia.essentialsplus.common.utils.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.io.ChannelConnection;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.logging.Level;

/**
 * Utility-Klasse für Spieler-Operationen.
 *
 * <p>Bietet hilfsfunktionen für den Umgang mit Spielern und der
 * interaktion zwischen verschiedenen APIs.</p>
 */
public class PlayerUtils {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Sends a warning to all operators
     *
     * @param message the message to send to operators
     */
    public static void sendToOps(String message){
        for (World w : Universe.get().getWorlds().values()) {
            w.execute(() -> w.getPlayerRefs().forEach(playerRef -> {
                if(PermissionsModule.get().hasPermission(playerRef.getUuid(), "*") == true) {
                    MessageUtils.sendRaw(playerRef, "<red>[OP Message] " + message + "</red>");
                }
            }));
        }
        LOGGER.at(Level.WARNING).log("[EssentialsPlus] [ADMIN-INFORMATION] "+message);
    }

    public static String getPlayerIpAddress(PlayerRef playerRef){
        if (playerRef == null){
            return null;
        }
        ChannelConnection channel = playerRef.getPacketHandler().getChannel();
        SocketAddress socketAddress =  channel.remoteAddress();

        if (socketAddress instanceof InetSocketAddress inetSocketAddress) {
            return inetSocketAddress.getAddress().getHostAddress();
        } else {
            return null;
        }
    }

    /**
     * Kicks a player from the server with a message.
     * Parses the message with the ColoredTextParser before sending.
     *
     * @param playerRef the player to kick
     * @param message the kick message
     */
    public static void kickPlayer(PlayerRef playerRef, String message) {
        if (playerRef == null) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Attempted to kick null player reference");
            return;
        }

        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Attempted to kick player with invalid reference: " + playerRef.getUsername());
            return;
        }

        if (playerRef.getPacketHandler() == null) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Attempted to kick player without packet handler: " + playerRef.getUsername());
            return;
        }

        playerRef.getPacketHandler().disconnect(ColoredTextParser.parseToMessage(message));
    }
}
