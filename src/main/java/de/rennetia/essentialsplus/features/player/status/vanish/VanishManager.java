package de.rennetia.essentialsplus.features.player.status.vanish;

import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.interface_.AddToServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.ServerPlayerListPlayer;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.HytaleServerConfig;
import com.hypixel.hytale.server.core.modules.entity.component.PlayerLives;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages vanish status for players.
 */
public class VanishManager {

    private static final VanishManager INSTANCE = new VanishManager();

    /**
     * Thread-safe set of currently vanished player UUIDs.
     */
    private final VanishState state = new VanishState();

    private VanishManager() {}

    @Nonnull
    public static VanishManager getInstance() {
        return INSTANCE;
    }

    public boolean isVanished(@Nonnull UUID playerId) {
        return state.isVanished(playerId);
    }

    public boolean isVanished(@Nonnull PlayerRef playerRef) {
        return isVanished(playerRef.getUuid());
    }

    public boolean hasAnyVanished() {
        return state.hasAny();
    }

    public void addVanishedPlayer(@Nonnull UUID playerId) {
        state.add(playerId);
    }

    public void addVanishedPlayer(@Nonnull PlayerRef playerRef) {
        addVanishedPlayer(playerRef.getUuid());
    }

    public void removeVanishedPlayer(@Nonnull UUID playerId) {
        state.remove(playerId);
    }

    public void removeVanishedPlayer(@Nonnull PlayerRef playerRef) {
        removeVanishedPlayer(playerRef.getUuid());
    }

    @Nonnull
    public Set<UUID> getVanishedPlayers() {
        return state.snapshot();
    }

    /**
     * Toggles the vanish status of a player.
     *
     * <p>Updates the player list of all players and broadcasts a simulated
     * join or quit message if configured.</p>
     *
     * @param uuid The player UUID
     * @return true if player is now vanished, false if they are now visible
     */
    public boolean toggleVanish(@Nonnull UUID uuid) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);

        ConfigManager.JoinAndQuitConfig config = EssentialsPlus.getConfigManager().getJoinAndQuit();
        
        if (this.isVanished(uuid)) {
            this.removeVanishedPlayer(uuid);

            boolean spectating = playerRef.getComponentConcurrent(Spectating.getComponentType()) != null;

            ServerPlayerListPlayer listPlayer = new ServerPlayerListPlayer(uuid, playerRef.getUsername(), playerRef.getWorldUuid(), 0, spectating, livesRemaining(playerRef));

            broadcastPlayerListPacket(new AddToServerPlayerList(new ServerPlayerListPlayer[] { listPlayer }));

            // Unvanishing: simulate a join message for the other players
            if (config.isEnabled() && (config.getJoinMessage() != null)) {
                String message = config.getJoinMessage().replace("{player}", playerRef.getUsername());
            
                Universe.get().sendMessage(ColoredTextParser.parseToMessage(message));
            }

            return false;
        }

        this.addVanishedPlayer(uuid);

        broadcastPlayerListPacket(new RemoveFromServerPlayerList(new UUID[] { uuid }));

        // Vanishing: simulate a quit message for the other players
        if (config.isEnabled() && (config.getQuitMessage() != null)) {
            String message = config.getQuitMessage().replace("{player}", playerRef.getUsername());
        
            Universe.get().sendMessage(ColoredTextParser.parseToMessage(message));
        }

        return true;
    }

    /**
     * Returns the player's remaining hardcore lives, or null if personal
     * lives are not shown.
     */
    @Nullable
    private Integer livesRemaining(@Nonnull PlayerRef playerRef) {
        HytaleServerConfig.Defaults defaults = HytaleServer.get().getConfig().getDefaults();

        if (!defaults.getHardcoreMode().showsPersonalLives(defaults.getHardcoreLives()))
            return null;

        PlayerLives livesComponent = playerRef.getComponentConcurrent(PlayerLives.getComponentType());
        int remaining = (livesComponent != null) ? livesComponent.getRemaining() : defaults.getHardcoreLives();
        
        return Math.max(remaining, 0);
    }

    /**
     * Sends a no-cache packet to every connected player in all worlds,
     * dispatched on each world's thread.
     */
    private void broadcastPlayerListPacket(@Nonnull ToClientPacket packet) {
        for (World targetWorld : Universe.get().getWorlds().values()) {
            targetWorld.execute(() -> {
                for (PlayerRef otherPlayer : targetWorld.getPlayerRefs()) {
                    otherPlayer.getPacketHandler().writeNoCache(packet);
                }
            });
        }
    }

    /**
     * Toggles vanish status for a player.
     * Convenience variant with PlayerRef.
     * 
     * @param playerRef The player reference
     * @return true if player is now vanished, false if they are now visible
     */
    public boolean toggleVanish(@Nonnull PlayerRef playerRef) {
        return toggleVanish(playerRef.getUuid());
    }

}
