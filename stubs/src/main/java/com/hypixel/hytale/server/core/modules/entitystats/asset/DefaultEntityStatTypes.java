// Stand-in for the Hytale server API (com.hypixel.hytale…): indexes of the built-in stats.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public class DefaultEntityStatTypes {
    public static final float HEALTH_MAX = 100f;

    public static int getHealth() {
        return 0;
    }
}
