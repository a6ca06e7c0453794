package de.rennetia.essentialsplus.features.server.worldborder;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Shape of a world border.
 */
public enum BorderShape {

    /**
     * Circle around a center point (RoundWorldBorder)
     */
    ROUND,

    /**
     * Axis-aligned rectangle between min and max coordinates (SquareWorldBorder)
     */
    SQUARE;

    /**
     * Parses a shape name case-insensitively.
     *
     * @param name The shape name
     * @return The shape, or null if the name is unknown
     */
    @Nullable
    public static BorderShape fromString(@Nullable String name) {
        if (name == null) {
            return null;
        }

        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (BorderShape shape : values()) {
            if (shape.name().equals(normalized)) {
                return shape;
            }
        }
        return null;
    }
}
