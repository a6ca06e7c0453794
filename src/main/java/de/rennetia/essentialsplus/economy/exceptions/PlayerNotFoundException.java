package de.rennetia.essentialsplus.economy.exceptions;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Exception thrown when a player or their economy record is not found.
 */
public class PlayerNotFoundException extends EconomyException {

    private final UUID playerUUID;
    private final String playerName;

    /**
     * Create a new PlayerNotFoundException with UUID
     *
     * @param playerUUID the player's UUID
     */
    public PlayerNotFoundException(UUID playerUUID) {
        super("Player with UUID " + playerUUID + " not found");
        this.playerUUID = playerUUID;
        this.playerName = null;
    }

    /**
     * Create a new PlayerNotFoundException with player name
     *
     * @param playerName the player's name
     */
    public PlayerNotFoundException(String playerName) {
        super("Player " + playerName + " not found");
        this.playerUUID = null;
        this.playerName = playerName;
    }

    /**
     * Get the player's UUID if available
     *
     * @return the UUID or null
     */
    @Nullable
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get the player's name if available
     *
     * @return the name or null
     */
    @Nullable
    public String getPlayerName() {
        return playerName;
    }
}
