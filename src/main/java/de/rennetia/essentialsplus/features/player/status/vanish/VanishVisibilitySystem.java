package de.rennetia.essentialsplus.features.player.status.vanish;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Entity-store system for the vanish feature, registered on the plug-in's entity store registry.
 *
 * <p>Hiding vanished players is done elsewhere: {@link VanishManager#toggleVanish(java.util.UUID)}
 * removes them from (and adds them back to) every player's tab list, and
 * {@link VanishEventHandler#onPlayerReady} installs the world-map filter and hides vanished
 * players from the tab list of a joining player. The host offers this system no per-viewer
 * visibility callback, so it only holds the vanish manager and does nothing per tick.</p>
 */
public class VanishVisibilitySystem implements ISystem<EntityStore> {

    private final VanishManager vanishManager;

    public VanishVisibilitySystem(@Nonnull VanishManager vanishManager) {
        this.vanishManager = vanishManager;
    }
}
