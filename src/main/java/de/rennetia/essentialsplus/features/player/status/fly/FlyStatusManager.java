/*
 * Tracks which players may fly in a single shared, concurrent set of UUIDs and pushes that state
 * to their movement components. The setFly and removePlayer methods only change set membership.
 * The applyFly and disableFly methods read the set and then change the player's MovementManager
 * settings and notify the client. Because disableFly does nothing for a player who is not in the
 * set, setFly(false) must not run before it. Separately, saveTeleport scans down from a player's
 * block to find solid ground and queues a Teleport component to move them there.
 */
package de.rennetia.essentialsplus.features.player.status.fly;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.FlyMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.packets.player.SetMovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.BlockUtils;
import de.rennetia.essentialsplus.common.utils.ChunkSectionUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Thread-safe Fly Status Manager.
 */
public class FlyStatusManager {

    /**
     * The one shared instance, so every caller reads and changes the same fly set.
     */
    private static final FlyStatusManager INSTANCE = new FlyStatusManager();
    /**
     * ConcurrentHashMap.newKeySet lets callers on different threads add, remove and check players
     * without outside locking.
     */
    private final Set<UUID> flyPlayers = ConcurrentHashMap.newKeySet();

    private FlyStatusManager() {
    }

    @Nonnull
    public static FlyStatusManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the standing point above the first solid block at or below y, or null if the column
     * is not loaded, lava is found first, or no solid block exists above 0. Example: a scan from
     * y=64 that finds stone at 62 returns (x+0.5, 63, z+0.5).
     */
    public static Vector3d getHighestBlockPosition(World world, int x, int y, int z) {
        if (!ChunkSectionUtils.isColumnLoaded(world, x, z)) {
            return null;
        }

        // Layer 0 is never checked, so the loop ends at y=1.
        for (; y > 0; y--) {
            // Lava check first
            if (BlockUtils.isLava(world, x, y, z)) {
                return null;
            }

            // Any block whose material is not Solid, such as air, is passed over and the scan
            // moves one layer down.
            BlockType blockType = BlockUtils.getBlockType(world, x, y ,z);
            if (blockType != null && blockType.getMaterial() == BlockMaterial.Solid) {
                return new Vector3d(x + 0.5, y + 1, z + 0.5);
            }
        }
        return null;
    }

    public boolean hasFly(@Nonnull UUID playerUUID) {
        return flyPlayers.contains(playerUUID);
    }

    public boolean hasFly(@Nonnull PlayerRef playerRef) {
        return hasFly(playerRef.getUuid());
    }

    /**
     * Changes only membership; the client's movement settings stay as they are until applyFly or
     * disableFly runs.
     */
    public void setFly(@Nonnull UUID playerUUID, boolean enabled) {
        if (enabled) {
            flyPlayers.add(playerUUID);
        } else {
            flyPlayers.remove(playerUUID);
        }
    }

    public void setFly(@Nonnull PlayerRef playerRef, boolean enabled) {
        setFly(playerRef.getUuid(), enabled);
    }

    public void applyFly(@Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nonnull PlayerRef playerRef) {
        // A player not in the set keeps their current settings, so this never turns flight off.
        if (!hasFly(playerRef)) {
            return;
        }

        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
        if (movementManager == null) {
            return;
        }

        MovementSettings settings = movementManager.getSettings();
        // Only permits flight; the player's current flying state is left unchanged.
        settings.fly = FlyMode.Allowed;

        movementManager.update(playerRef.getPacketHandler());
    }

    public void disableFly(@Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef) {
        // Membership is checked first, so the player must still be in the set when this is called.
        if (!hasFly(playerRef)) {
            return;
        }

        // Deaktiviere Fly-Modus in den Movement Settings
        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
        if (movementManager != null) {
            MovementSettings settings = movementManager.getSettings();
            settings.fly = FlyMode.Disabled;
            movementManager.update(playerRef.getPacketHandler());

            // WICHTIG: Setze auch den aktuellen Flug-Status auf false!
            MovementStatesComponent movementStatesComponent = store.getComponent(ref, MovementStatesComponent.getComponentType());
            if (movementStatesComponent != null) {
                MovementStates states = movementStatesComponent.getMovementStates();
                // The state is reset and a packet is sent only if the player is in the air, which
                // avoids packets for grounded players.
                if (states.flying) {
                    states.flying = false;
                    // Sende Update an Client
                    playerRef.getPacketHandler().write(new SetMovementStates(new SavedMovementStates(false)));
                }
            }
        }

        // Entferne Spieler aus der fly-list
        flyPlayers.remove(playerRef.getUuid());
    }

    public void removePlayer(@Nonnull UUID playerUUID) {
        flyPlayers.remove(playerUUID);
    }

    public void removePlayer(@Nonnull PlayerRef playerRef) {
        removePlayer(playerRef.getUuid());
    }

    @Nonnull
    public Set<UUID> getAllFlyPlayers() {
        // Returns an unmodifiable snapshot, so later set changes do not show up in it.
        return Set.copyOf(flyPlayers);
    }

    @Nonnull
    public void saveTeleport(World world, @Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref.getStore();

        Vector3d position = new Vector3d(playerRef.getTransform().getPosition());
        // Math.floor before the cast maps negative coordinates to the correct block, so -0.3
        // becomes -1 and not 0.
        Integer positionX = (int) Math.floor(position.x);
        Integer positionY = (int) Math.floor(position.y);
        Integer positionZ = (int) Math.floor(position.z);

        // Berechne Position des höchsten Blocks
        Vector3d highestBlock = getHighestBlockPosition(world, positionX, positionY, positionZ);

        // Keine geeignete Position gefunden
        if (highestBlock == null) {
            // With no safe ground found, the player stays where they are.
            return;
        }

        // Erstelle Teleport-Komponente und teleportiere
        Teleport teleportComponent = Teleport.createForPlayer(
                world,
                highestBlock,
                playerRef.getTransform().getRotation().clone()
        );
        // The teleport runs when the Teleport component is processed, not directly in this call.
        store.addComponent(ref, Teleport.getComponentType(), teleportComponent);
    }


}
