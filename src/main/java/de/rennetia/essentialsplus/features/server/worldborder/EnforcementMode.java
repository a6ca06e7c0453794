package de.rennetia.essentialsplus.features.server.worldborder;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * How a world border is enforced when a player is outside of it.
 */
public enum EnforcementMode {

    /**
     * The player is pushed back to the last position inside the border
     */
    INVISIBLE_WALL,

    /**
     * The player is teleported to the world spawn
     */
    TELEPORT,

    /**
     * The player takes damage every second while outside the border
     */
    DAMAGE;

    /**
     * Parses an enforcement mode name, case-insensitively ("invisible_wall", "Invisible-Wall", "DAMAGE").
     *
     * @param name The mode name
     * @return The enforcement mode, or null if the name is unknown
     */
    @Nullable
    public static EnforcementMode fromString(@Nullable String name) {
        if (name == null) {
            return null;
        }

        String normalized = name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (EnforcementMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return mode;
            }
        }
        return null;
    }
}
