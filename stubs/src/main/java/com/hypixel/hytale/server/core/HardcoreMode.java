// Stand-in for the Hytale server API (hardcore setting of HytaleServerConfig.Defaults): decides whether tab-list entries show lives.
package com.hypixel.hytale.server.core;

public enum HardcoreMode {
    Disabled,
    Enabled;

    public boolean showsPersonalLives(int lives) {
        return this != Disabled && lives > 0;
    }
}
