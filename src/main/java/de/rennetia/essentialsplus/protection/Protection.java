/*
 * Base for named protection zones that answer, per block coordinate in a world, whether that spot
 * is protected, with a shape tag set once at construction.
 */
package de.rennetia.essentialsplus.protection;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

public abstract class Protection {

    protected final String name;
    protected final ProtectionType type;

    protected Protection(@Nonnull String name, @Nonnull ProtectionType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Each subclass supplies the containment test for one block position.
     */
    public abstract boolean isProtected(@Nonnull World world, int x, int y, int z);

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public ProtectionType getType() {
        return type;
    }

    public enum ProtectionType {
        CIRCULAR,
        RECTANGULAR,
    }
}
