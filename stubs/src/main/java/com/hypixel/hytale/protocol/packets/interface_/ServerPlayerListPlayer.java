// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.interface_.ServerPlayerListPlayer): one tab-list entry.
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.UUID;

public class ServerPlayerListPlayer {

    public final UUID uuid;
    public final String username;
    public final UUID worldUuid;
    public final int ping;
    public final boolean spectating;
    public final Integer lives;

    // lives is null when personal lives are not shown (the plug-in passes a nullable Integer).
    public ServerPlayerListPlayer(UUID uuid, String username, UUID worldUuid, int ping, boolean spectating, Integer lives) {
        this.uuid = uuid;
        this.username = username;
        this.worldUuid = worldUuid;
        this.ping = ping;
        this.spectating = spectating;
        this.lives = lives;
    }
}
