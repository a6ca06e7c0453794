package de.rennetia.essentialsplus.features.server.worldborder;

import javax.annotation.Nonnull;

/**
 * Rectangular world border between min and max X/Z coordinates.
 */
public class SquareWorldBorder extends WorldBorder {

    private final double minX;
    private final double maxX;
    private final double minZ;
    private final double maxZ;

    public SquareWorldBorder(@Nonnull String worldName, double minX, double maxX, double minZ, double maxZ,
                             @Nonnull EnforcementMode enforcementMode) {
        super(worldName, BorderShape.SQUARE, enforcementMode);
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * A position on the edge itself counts as inside.
     */
    @Override
    public boolean isInside(double x, double z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Distance to the nearest edge: positive inside, negative outside, 0 on the border.
     */
    @Override
    public double distanceToBorder(double x, double z) {
        if (isInside(x, z)) {
            return Math.min(Math.min(x - minX, maxX - x), Math.min(z - minZ, maxZ - z));
        }

        double dx = Math.max(Math.max(minX - x, 0), x - maxX);
        double dz = Math.max(Math.max(minZ - z, 0), z - maxZ);
        return -Math.sqrt(dx * dx + dz * dz);
    }

    // Getter
    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxZ() {
        return maxZ;
    }
}
