/*
 * Enforces protected areas by registering four entity-event systems that cancel block breaking,
 * block placing, block damaging and entity damage inside a protection returned by
 * ProtectionManager.getProtectionAt. Every handler follows the same gate chain: it skips events
 * that are already cancelled, requires the global protections flag and the spawn flag in
 * ConfigManager, and refreshes the acting player's AFK activity. It then lets holders of the
 * bypass permission through, resolves the world from the store, and looks up a protection at a
 * coordinate. Block handlers use the event's target block, while the damage handler uses the
 * entity's own position and also needs the spawn pvp flag. Each handler catches all exceptions
 * itself, so a failure is logged and never reaches the event pipeline.
 */
package de.rennetia.essentialsplus.protection;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.DebugLogger;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;

import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Listener für Protection-Events.
 * 
 * Das Serverteam kann Protection-Bypässe durch Permissions vergeben.
 */
public class ProtectionListener {
    
    /**
     * Shared by all four nested systems; debug lines go out at DebugLogger.getDebugLevel(), and
     * only caught exceptions are logged at SEVERE.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Checked by every handler after the config gate, so with protections disabled the permission
     * has no effect. A player holding it makes the handler return without cancelling anything.
     */
    private static final String BYPASS_PERMISSION = "essentialsplus.protection.bypass";
    /**
     * Looked up once when the class is initialised and shared by every handler. Each handler calls
     * updateActivity before the bypass check, so players who bypass protection still count as
     * active.
     */
    private static final AFKManager afkManager = AFKManager.getInstance();
    
    /**
     * Registriert den Listener beim Plugin.
     * 
     * @param registry Component Registry für EntityStore
     */
    public void eventRegister(ComponentRegistry<EntityStore> registry) {
        // Each call creates a new system instance. Registering the listener twice would therefore
        // run every check twice per event, although a second pass returns early once the first has
        // cancelled the event.
        registry.registerSystem(new BlockBreak());
        registry.registerSystem(new BlockPlace());
        registry.registerSystem(new BlockDamage());
        registry.registerSystem(new PvPDamage());
    }
    
    /**
     * Handler für BreakBlockEvent
     * 
     * Verhindert das Abbauen von Blöcken in geschützten Bereichen.
     */
    private static class BlockBreak extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        
        /**
         * Passing BreakBlockEvent.class binds this system to that event type alone, so handle
         * receives only block-break events.
         */
        BlockBreak() {
            super(BreakBlockEvent.class);
        }
        
        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull BreakBlockEvent e
        ) {
            // Used only in log text. It stays "Unknown" when the entity has no PlayerRef
            // component.
            String playerName = "Unknown";
            try {
                // This is null for entities without a PlayerRef. The handler still continues in
                // that case, so a protected block is also guarded against non-player breaking, but
                // no message is sent and there is no bypass or AFK update.
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                if (playerRef != null) {
                    playerName = playerRef.getUsername();
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] BreakBlockEvent START");
                
                // Any earlier cancellation is left untouched. This also keeps the player from
                // getting a second protection message.
                if (e.isCancelled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] BreakBlockEvent already cancelled");
                    return;
                }
                
                ConfigManager config = EssentialsPlus.getConfigManager();
                // Both flags must be on. For example, protections enabled with spawn disabled
                // returns here, and no block anywhere is guarded by this handler.
                if (config == null || !config.getProtections().isEnabled() || !config.getProtections().getSpawn().isEnabled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] Protection system disabled");
                    return;
                }
                
                // A null target means there is no position to test against, so the event passes
                // unchanged.
                Vector3i targetBlock = e.getTargetBlock();
                if (targetBlock == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] No target block");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] Breaking block at: " + targetBlock);
                
                // Both the activity refresh and the permission check need a player UUID, so
                // entities without a PlayerRef skip straight to the protection lookup.
                if (playerRef != null) {
                    afkManager.updateActivity(playerRef);
                    if (PermissionsModule.get().hasPermission(playerRef.getUuid(), BYPASS_PERMISSION) == true) {
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] Has bypass permission");
                        return;
                    }
                }
                
                // The world comes from the store's external data. Protections are looked up per
                // world, so the same coordinates in another world may give a different result.
                World world = store.getExternalData().getWorld();
                if (world == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] World is null");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] Checking protection in world: " + world.getName());
                
                ProtectionManager protectionManager = EssentialsPlus.getProtectionManager();
                if (protectionManager == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] ProtectionManager is null");
                    return;
                }
                
                // The block's integer coordinates are passed as they are. A null result means the
                // block lies outside every protection, and the break goes ahead.
                Protection protection = protectionManager.getProtectionAt(world, targetBlock.x, targetBlock.y, targetBlock.z);
                if (protection == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] No protection found at location");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] Block is protected by: " + protection.getName());
                
                // Abbauen ist nicht erlaubt
                e.setCancelled(true);
                // The event is cancelled before this point, so the block stays protected even if
                // sending the message throws. The message key is filled with the protection's
                // name.
                if (playerRef != null) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.protection.error.protected", 
                        Map.of("{protection}", protection.getName()));
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockBreak.handle] [" + playerName + "] BreakBlockEvent END (cancelled)");
            } catch (Exception ex) {
                // All exceptions are swallowed after logging. Any cancellation already applied
                // stays in place, and an exception thrown before that point lets the event
                // proceed.
                LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [ProtectionListener.BlockBreak.handle] EXCEPTION in BreakBlockEvent: " + ex.getMessage());
            }
        }
        
        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Query.any() runs the handler for events from every entity archetype. Telling players
            // apart is left to the PlayerRef lookup inside handle.
            return Query.any();
        }
    }
    
    
    /**
     * Handler für PlaceBlockEvent
     * 
     * Verhindert das Platzieren von Blöcken in geschützten Bereichen.
     */
    private static class BlockPlace extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        
        /**
         * Binds the system to PlaceBlockEvent only. The handler body mirrors the break handler
         * step for step.
         */
        BlockPlace() {
            super(PlaceBlockEvent.class);
        }
        
        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull PlaceBlockEvent e
        ) {
            // Used only in log text. It stays "Unknown" when the placing entity has no PlayerRef.
            String playerName = "Unknown";
            try {
                // This is null for non-player entities. Their placement into a protected area is
                // still cancelled, but without a message.
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                if (playerRef != null) {
                    playerName = playerRef.getUsername();
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] PlaceBlockEvent START");
                
                // An event cancelled by another system is left alone, and no message is sent.
                if (e.isCancelled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] PlaceBlockEvent already cancelled");
                    return;
                }
                
                ConfigManager config = EssentialsPlus.getConfigManager();
                // Placement is guarded only when both the global protections flag and the spawn
                // flag are enabled.
                if (config == null || !config.getProtections().isEnabled() || !config.getProtections().getSpawn().isEnabled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] Protection system disabled");
                    return;
                }
                
                // The target block is the position the protection lookup is checked against.
                Vector3i targetBlock = e.getTargetBlock();
                if (targetBlock == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] No target block");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] Placing block at: " + targetBlock);
                
                // The AFK refresh and bypass check run only for players. A bypassing player
                // returns here with the placement allowed.
                if (playerRef != null) {
                    afkManager.updateActivity(playerRef);
                    if (PermissionsModule.get().hasPermission(playerRef.getUuid(), BYPASS_PERMISSION) == true) {
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] Has bypass permission");
                        return;
                    }
                }
                
                // The protection lookup needs the world the store belongs to. A missing world lets
                // the placement through.
                World world = store.getExternalData().getWorld();
                if (world == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] World is null");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] Checking protection in world: " + world.getName());
                
                ProtectionManager protectionManager = EssentialsPlus.getProtectionManager();
                if (protectionManager == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] ProtectionManager is null");
                    return;
                }
                
                // The integer coordinates of the target block go straight to the lookup. A null
                // result means no protection covers that spot.
                Protection protection = protectionManager.getProtectionAt(world, targetBlock.x, targetBlock.y, targetBlock.z);
                if (protection == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] No protection found at location");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] Block is protected by: " + protection.getName());
                
                // Platzieren ist nicht erlaubt
                e.setCancelled(true);
                // The placement is cancelled before the message is attempted. The player sees the
                // same "protected" text used for breaking.
                if (playerRef != null) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.protection.error.protected", 
                        Map.of("{protection}", protection.getName()));
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockPlace.handle] [" + playerName + "] PlaceBlockEvent END (cancelled)");
            } catch (Exception ex) {
                // Exceptions are logged and suppressed, so one failing placement check does not
                // disturb other systems handling the event.
                LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [ProtectionListener.BlockPlace.handle] EXCEPTION in PlaceBlockEvent: " + ex.getMessage());
            }
        }
        
        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every archetype, so placements by any entity reach this handler.
            return Query.any();
        }
    }
    
    
    /**
     * Handler für DamageBlockEvent
     * 
     * Verhindert das Beschädigen von Blöcken
     * in geschützten Bereichen.
     */
    private static class BlockDamage extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        
        /**
         * Binds the system to DamageBlockEvent, which lets block damage be stopped as well as the
         * final break.
         */
        BlockDamage() {
            super(DamageBlockEvent.class);
        }
        
        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull DamageBlockEvent e
        ) {
            // Used only in log text. It stays "Unknown" for entities without a PlayerRef.
            String playerName = "Unknown";
            try {
                // Hole Spieler (falls vorhanden)
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                if (playerRef != null) {
                    playerName = playerRef.getUsername();
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] DamageBlockEvent START");
                
                // Skips events another system has already cancelled, which avoids a duplicate
                // protection message.
                if (e.isCancelled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] DamageBlockEvent already cancelled");
                    return;
                }
                
                // Konfiguration prüfen
                ConfigManager config = EssentialsPlus.getConfigManager();
                // The same two-flag gate as the other block handlers. The pvp flag plays no part
                // here.
                if (config == null || !config.getProtections().isEnabled() || !config.getProtections().getSpawn().isEnabled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] Protection system disabled");
                    return;
                }
                
                // Without a target block there is nothing to test, so the damage proceeds.
                Vector3i targetBlock = e.getTargetBlock();
                if (targetBlock == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] No target block");
                    return;
                }
                
                // A protected block usually raises this message on every damage event while it is
                // hit.
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] Damaging block at: " + targetBlock);
                
                // The AFK refresh and bypass check need a player. Without one the handler goes on
                // to the protection lookup.
                if (playerRef != null) {
                    afkManager.updateActivity(playerRef);
                    if (PermissionsModule.get().hasPermission(playerRef.getUuid(), BYPASS_PERMISSION) == true) {
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] Has bypass permission");
                        return;
                    }
                }
                
                // Prüfe Protection
                World world = store.getExternalData().getWorld();
                if (world == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] World is null");
                    return;
                }
                
                // The world name is logged to help trace which world's protections were searched.
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] Checking protection in world: " + world.getName());
                
                // A missing manager disables enforcement for this event instead of throwing.
                ProtectionManager protectionManager = EssentialsPlus.getProtectionManager();
                if (protectionManager == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] ProtectionManager is null");
                    return;
                }
                
                // Block coordinates are passed as they are. A null result leaves the damage event
                // untouched.
                Protection protection = protectionManager.getProtectionAt(world, targetBlock.x, targetBlock.y, targetBlock.z);
                if (protection == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] No protection found at location");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] Block is protected by: " + protection.getName());
                
                // Beschädigen ist nicht erlaubt
                e.setCancelled(true);
                // A player gets the protection message each time a damage event is cancelled, not
                // once per block.
                if (playerRef != null) {
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.protection.error.protected", 
                        Map.of("{protection}", protection.getName()));
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.BlockDamage.handle] [" + playerName + "] DamageBlockEvent END (cancelled)");
            } catch (Exception ex) {
                // Errors are logged and swallowed, and any cancellation set before the exception
                // stays in effect.
                LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [ProtectionListener.BlockDamage.handle] EXCEPTION in DamageBlockEvent: " + ex.getMessage());
            }
        }
        
        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every archetype, so damage by any entity is considered.
            return Query.any();
        }
    }
    
    
    /**
     * Handler für Damage Event
     * 
     * Verhindert Schaden in geschützten Bereichen, wenn der PvP-Schutz aktiviert ist.
     */
    private static class PvPDamage extends DamageEventSystem {
        
        /**
         * DamageEventSystem's no-argument constructor is used, so no event class is passed here,
         * unlike the block systems.
         */
        PvPDamage() {
            super();
        }

        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull Damage e
        ) {
            // Used only in log text. It stays "Unknown" when the entity at this index has no
            // PlayerRef.
            String playerName = "Unknown";
            try {
                // This is the PlayerRef of the entity the damage system is invoked for. Nothing in
                // this handler reads the source of the damage.
                PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
                if (playerRef != null) {
                    playerName = playerRef.getUsername();
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] PvPDamage Event START");
                
                // Damage already cancelled elsewhere is left alone, with no message.
                if (e.isCancelled()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] PvPDamage already cancelled");
                    return;
                }
                
                // Konfiguration prüfen
                ConfigManager config = EssentialsPlus.getConfigManager();
                // Adds the spawn pvp flag to the usual gate. With protections and spawn enabled
                // but pvp off, this handler returns and does not block damage.
                if (config == null || 
                    !config.getProtections().isEnabled() || 
                    !config.getProtections().getSpawn().isEnabled() ||
                    !config.getProtections().getSpawn().isPvp()) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] PvP protection disabled");
                    return;
                }
                
                // Prüfe Bypass-Permission
                if (playerRef != null) {
                    // The AFK refresh and the bypass check apply to the player at this index.
                    // Bypass lets the damage through for that entity.
                    afkManager.updateActivity(playerRef);
                    if (PermissionsModule.get().hasPermission(playerRef.getUuid(), BYPASS_PERMISSION) == true) {
                        LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] Has bypass permission");
                        return;
                    }
                }
                
                // Prüfe Protection
                World world = store.getExternalData().getWorld();
                // Without a world the protection lookup cannot run, so the damage proceeds.
                if (world == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] World is null");
                    return;
                }
                
                // A missing manager lets the damage through instead of failing.
                ProtectionManager protectionManager = EssentialsPlus.getProtectionManager();
                if (protectionManager == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] ProtectionManager is null");
                    return;
                }
                
                // There is no target block for damage, so the entity's own position decides
                // whether it stands inside a protection. An entity without a transform is not
                // protected.
                TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
                if (transform == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] TransformComponent is null");
                    return;
                }
                
                // The int cast truncates toward zero, so 3.7 becomes 3 and -1.2 becomes -1. The
                // block coordinate passed to the lookup follows that rule on each axis.
                int x = (int) transform.getPosition().x;
                int y = (int) transform.getPosition().y;
                int z = (int) transform.getPosition().z;
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] Checking PvP protection at: " + x + ", " + y + ", " + z);
                
                // A null result means the entity is outside every protection, and the damage is
                // applied normally.
                Protection protection = protectionManager.getProtectionAt(world, x, y, z);
                if (protection == null) {
                    LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] No protection found at location");
                    return;
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] PvP blocked by protection: " + protection.getName());
                
                // PvP ist nicht erlaubt
                e.setCancelled(true);
                // The amount is also set to 0, so any later code that reads the amount, even while
                // ignoring the cancel flag, sees no damage.
                e.setAmount(0);  // Setze auf 0, um sicherzustellen, dass kein Schaden gemacht wird
                if (playerRef != null) {
                    // This uses the no_pvp message key, unlike the block handlers. It is sent to
                    // the player at this index, with the protection's name filled in.
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.protection.error.no_pvp", 
                        Map.of("{protection}", protection.getName()));
                }
                
                LOGGER.at(DebugLogger.getDebugLevel()).log("[EssentialsPlus] [DEBUG] [ProtectionListener.PvPDamage.handle] [" + playerName + "] PvPDamage Event END (cancelled)");
            } catch (Exception ex) {
                // All exceptions are logged and suppressed. Cancellation and the zeroed amount
                // stay in place if the failure comes after them.
                LOGGER.at(Level.SEVERE).withCause(ex).log("[EssentialsPlus] [ProtectionListener.PvPDamage.handle] EXCEPTION in PvPDamage Event: " + ex.getMessage());
            }
        }
        
        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every archetype, so damage to any entity at a protected position is
            // cancelled, not only damage to players.
            return Query.any();
        }
    }
}
