// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.Player): ECS component of a player
// entity (pages, world map, game mode).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.WorldMapTracker;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);
    private final PlayerRef playerRef;
    private final PageManager pageManager;
    private final WorldMapTracker worldMapTracker = new WorldMapTracker();
    private volatile GameMode gameMode = GameMode.Adventure;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    // The world the player is in (null while in none).
    public World getWorld() {
        UUID worldUuid = playerRef.getWorldUuid();
        return worldUuid == null ? null : Universe.get().getWorld(worldUuid);
    }

    public WorldMapTracker getWorldMapTracker() {
        return worldMapTracker;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    // Stand-in internal.
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
