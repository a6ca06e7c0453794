/*
 * Reports whether an entity is dead by testing its archetype in the store for the death component.
 */
package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class PlayerStateUtils {

    /**
     * Private so the class, which holds only static helpers, is never instantiated.
     */
    private PlayerStateUtils() {
    }

    public static boolean isPlayerDead(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return store.getArchetype(ref).contains(DeathComponent.getComponentType());
    }
}
