package de.rennetia.essentialsplus.features.server.worldborder;

import javax.annotation.Nonnull;

/**
 * Circular world border around a center point.
 */
public class RoundWorldBorder extends WorldBorder {

    private final double centerX;
    private final double centerZ;
    private final double radius;

    public RoundWorldBorder(@Nonnull String worldName, double centerX, double centerZ, double radius,
                            @Nonnull EnforcementMode enforcementMode) {
        super(worldName, BorderShape.ROUND, enforcementMode);
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
    }

    /**
     * A position on the circle itself counts as inside.
     */
    @Override
    public boolean isInside(double x, double z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Distance to the circle: positive inside, negative outside, 0 on the border.
     */
    @Override
    public double distanceToBorder(double x, double z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return radius - Math.sqrt(dx * dx + dz * dz);
    }

    // Getter
    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getRadius() {
        return radius;
    }
}
