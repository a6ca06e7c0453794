// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.HytaleServerConfig): server config; here only the hardcore defaults (off).
package com.hypixel.hytale.server.core;

public class HytaleServerConfig {

    private final Defaults defaults = new Defaults();

    public Defaults getDefaults() {
        return defaults;
    }

    public static class Defaults {

        public HardcoreMode getHardcoreMode() {
            return HardcoreMode.Disabled;
        }

        public int getHardcoreLives() {
            return 0;
        }
    }
}
