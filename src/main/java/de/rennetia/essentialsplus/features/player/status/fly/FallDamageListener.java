/*
 * Cancels fall damage for players who have fly mode on, through an ECS damage system that
 * eventRegister adds to the entity component registry. For each damage event, handle first skips
 * events that are already cancelled. It then keeps only events whose cause asset has the id
 * "Fall", and only entities that carry a PlayerRef component. For those, it asks the
 * FlyStatusManager singleton, the state that CommandFly writes, whether the player has fly mode.
 * If so, it zeroes the amount and cancels the event. Any exception in handle is caught and logged
 * at SEVERE, so it never leaves handle.
 */
package de.rennetia.essentialsplus.features.player.status.fly;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.DebugLogger;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-Side Fall Damage Listener
 * Verhindert Fall-Schaden für Spieler im Fly-Modus via ECS-System
 */
public class FallDamageListener {

    /**
     * Debug lines use whatever level DebugLogger.getDebugLevel() returns, so they show only when
     * that level is enabled.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Matched with equals against DamageCause.getId(), so the check is exact and case-sensitive.
     */
    private static final String FALL_DAMAGE_CAUSE_ID = "Fall";

    /**
     * Registriert das ECS Damage Event System
     */
    public void eventRegister(@Nonnull ComponentRegistry<EntityStore> componentRegistry) {
        // Each call registers a new FallDamageSystem, and the listener itself holds no state.
        componentRegistry.registerSystem(new FallDamageSystem());
    }

    /**
     * DamageEventSystem zum Abfangen von Fall-Schaden
     */
    private static class FallDamageSystem extends DamageEventSystem {

        /**
         * No fields, so each instance behaves the same.
         */
        public FallDamageSystem() {
        }

        /**
         * Called once per damage event for the entity at index in archetypeChunk. Every early
         * return leaves the event unchanged.
         */
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage event) {

            // Stays "Unknown" until a PlayerRef is found; only the debug lines after that use it.
            String playerName = "Unknown";
            // The whole body is guarded, so a failing asset lookup or manager call is logged
            // rather than thrown out of handle.
            try {
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG [FallDamageSystem.handle] START");
                // Früh abbrechen, wenn das Event bereits abgebrochen wurde
                if (event.isCancelled()) {
                    // Another system already cancelled it, so there is nothing left to prevent.
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FallDamageSystem.handle] FallDamageSystem already cancelled");
                    return;
                }

                // Damage Cause Asset abrufen und prüfen
                int damageCauseIndex = event.getDamageCauseIndex();
                // The asset map can return null for an index with no asset, and that case is
                // treated as not fall damage.
                @Nullable DamageCause damageCause = DamageCause.getAssetMap().getAsset(damageCauseIndex);
                // The null test comes first so getId() is never called on null. For example, a
                // cause with id "Drowning" returns here.
                if (damageCause == null || !FALL_DAMAGE_CAUSE_ID.equals(damageCause.getId())) {
                    return;
                }

                // Prüfen, ob der Entity ein Spieler ist
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                // Because getQuery matches every entity, this check is what limits the system to
                // players, and mobs exit here.
                if (playerRef == null) {
                    return;
                }

                // The username is used only in log text.
                playerName = playerRef.getUsername();
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FallDamageSystem.handle] [" + playerName + "] Checking fall damage");

                // Prüfen, ob Spieler im Fly-Modus ist
                FlyStatusManager flyStatusManager = FlyStatusManager.getInstance();
                // Reads the flag that CommandFly stores with setFly.
                if (flyStatusManager.hasFly(playerRef)) {
                    // Schaden auf 0 setzen
                    event.setAmount(0);

                    // Event abbrechen
                    event.setCancelled(true);

                    // Both the zero amount and the cancellation are applied before this line logs.
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FallDamageSystem.handle] [" + playerName + "] Fall damage prevented (fly mode active)");
                }

                // Reached for fall damage to any player, whether or not it was prevented.
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [FallDamageSystem.handle] [" + playerName + "] FallDamageSystem.handle END");
            } catch (Exception e) {
                // The message concatenates e.getMessage(), which prints "null" for exceptions
                // without a message.
                LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] [FallDamageSystem.handle] EXCEPTION in FallDamageSystem: " + e.getMessage());
            }
        }

        /**
         * Query.any() subscribes the system to damage events of all entities, so all filtering
         * happens inside handle.
         */
        @Nullable
        public Query<EntityStore> getQuery() {
            // Query für alle Entities
            return Query.any();
        }
    }
}
