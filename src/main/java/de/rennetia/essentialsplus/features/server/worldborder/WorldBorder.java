package de.rennetia.essentialsplus.features.server.worldborder;

import javax.annotation.Nonnull;

/**
 * Abstract WorldBorder
 */
public abstract class WorldBorder {

    private final String worldName;
    private final BorderShape shape;
    private EnforcementMode enforcementMode;

    protected WorldBorder(@Nonnull String worldName,
                          @Nonnull BorderShape shape,
                          @Nonnull EnforcementMode enforcementMode) {
        this.worldName = worldName;
        this.shape = shape;
        this.enforcementMode = enforcementMode;
    }

    // Border shape
    public abstract boolean isInside(double x, double z);
    public abstract double distanceToBorder(double x, double z);

    // Getter
    @Nonnull
    public String getWorldName() {
        return worldName;
    }

    @Nonnull
    public BorderShape getShape() {
        return shape;
    }

    @Nonnull
    public EnforcementMode getEnforcementMode() {
        return enforcementMode;
    }

    // Setter
    public void setEnforcementMode(@Nonnull EnforcementMode enforcementMode) {
        this.enforcementMode = enforcementMode;
    }

    /**
     * Determines if a player at the given position should see a warning about being near the border.
     *
     * <p>This method checks if the player is within the configured warning distance from the border.
     * If the warning distance is disabled (0 or negative), warnings are never shown.</p>
     *
     * <p><b>Usage:</b></p>
     * <pre>{@code
     * // Get warning distance from config
     * double warningDistance = configManager.getWorldBorderConfig().getWarningDistance();
     *
     * // Check if warning should be shown
     * if (border.shouldShowWarning(playerX, playerZ, warningDistance)) {
     *     // Show warning to player
     *     MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.warning");
     * }
     * }</pre>
     *
     * @param x X coordinate of the player position
     * @param z Z coordinate of the player position
     * @param warningDistance Distance from border edge in blocks (0 = disabled)
     * @return true if player is INSIDE the border and within warningDistance of the border edge, false otherwise
     */
    public boolean shouldShowWarning(double x, double z, double warningDistance) {
        // Warning disabled if distance <= 0
        if (warningDistance <= 0) {
            return false;
        }

        double distance = distanceToBorder(x, z);
        // Warning shown if player is INSIDE the border (distance >= 0)
        // and within warningDistance from the edge (distance <= warningDistance)
        return distance >= 0 && distance <= warningDistance;
    }
}
