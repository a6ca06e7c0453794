package de.rennetia.essentialsplus.common.utils.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Manager für nicht-persistente Spieler-Statuseffekte (Fly und God Mode).
 *
 * <p>Diese Effekte werden nur im Speicher gehalten und NICHT gespeichert.</p>
 */
public class PlayerStatusManager {

    private static final PlayerStatusManager INSTANCE = new PlayerStatusManager();

    private final Set<UUID> flyPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> godPlayers = ConcurrentHashMap.newKeySet();

    private PlayerStatusManager() {}

    @Nonnull
    public static PlayerStatusManager getInstance() {
        return INSTANCE;
    }

    // Fly

    /**
     * Prüft ob ein Spieler Fly-Modus aktiviert hat.
     */
    public boolean hasFly(@Nonnull UUID playerId) {
        return flyPlayers.contains(playerId);
    }

    /**
     * Prüft ob ein Spieler Fly-Modus aktiviert hat.
     */
    public boolean hasFly(@Nonnull PlayerRef playerRef) {
        return hasFly(playerRef.getUuid());
    }

    /**
     * Setzt den Fly-Modus für einen Spieler.
     */
    public void setFly(@Nonnull UUID playerId, boolean enabled) {
        if (enabled) {
            flyPlayers.add(playerId);
        } else {
            flyPlayers.remove(playerId);
        }
    }

    /**
     * Setzt den Fly-Modus für einen Spieler.
     */
    public void setFly(@Nonnull PlayerRef playerRef, boolean enabled) {
        setFly(playerRef.getUuid(), enabled);
    }

    /**
     * Wendet den Fly-Modus auf einen Spieler an.
     */
    public void applyFly(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!hasFly(playerRef)) {
            return;
        }

        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
        if (movementManager == null) {
            return;
        }

        MovementSettings settings = movementManager.getSettings();
        settings.fly = FlyMode.Allowed;
        movementManager.update(playerRef.getPacketHandler());
    }

    // God Mode

    /**
     * Prüft ob ein Spieler God-Modus aktiviert hat.
     */
    public boolean hasGod(@Nonnull UUID playerId) {
        return godPlayers.contains(playerId);
    }

    /**
     * Prüft ob ein Spieler God-Modus aktiviert hat.
     */
    public boolean hasGod(@Nonnull PlayerRef playerRef) {
        return hasGod(playerRef.getUuid());
    }

    /**
     * Setzt den God-Modus für einen Spieler.
     */
    public void setGod(@Nonnull UUID playerId, boolean enabled) {
        if (enabled) {
            godPlayers.add(playerId);
        } else {
            godPlayers.remove(playerId);
        }
    }

    /**
     * Setzt den God-Modus für einen Spieler.
     */
    public void setGod(@Nonnull PlayerRef playerRef, boolean enabled) {
        setGod(playerRef.getUuid(), enabled);
    }

    /**
     * Wendet den God-Modus auf einen Spieler an.
     */
    public void applyGod(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!hasGod(playerRef)) {
            return;
        }

        Invulnerable invulnerable = store.getComponent(ref, Invulnerable.getComponentType());
        if (invulnerable == null) {
            store.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
        }
    }

    // Vanish

    /**
     * Prüft den Vanish-Status eines Spielers im {@link VanishManager}.
     *
     * <p>Die eigentliche Vanish-Anwendung erfolgt nicht in dieser Methode.</p>
     *
     * @param playerRef Der PlayerRef des Spielers
     */
    public void applyVanish(@Nonnull PlayerRef playerRef) {
        VanishManager vanishManager = VanishManager.getInstance();
        if (vanishManager.isVanished(playerRef)) {
            // Keine Aktion
        }
    }

    // Combined

    /**
     * Wendet alle nicht-persistenten Statuseffekte auf einen Spieler an.
     */
    public void applyAllStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        applyFly(store, ref, playerRef);
        applyGod(store, ref, playerRef);
        applyVanish(playerRef);
    }

    // Cleanup

    /**
     * Entfernt alle nicht-persistenten Daten eines Spielers (z.B. bei Logout).
     */
    public void removePlayer(@Nonnull UUID playerId) {
        flyPlayers.remove(playerId);
        godPlayers.remove(playerId);
    }

    /**
     * Entfernt alle nicht-persistenten Daten eines Spielers (z.B. bei Logout).
     */
    public void removePlayer(@Nonnull PlayerRef playerRef) {
        removePlayer(playerRef.getUuid());
    }
}
