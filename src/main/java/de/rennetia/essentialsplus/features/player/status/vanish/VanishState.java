/*
 * Holds the set of vanished player UUIDs in a concurrent key set, so it can be read and changed
 * from different world threads without locking.
 */
package de.rennetia.essentialsplus.features.player.status.vanish;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe holder for the vanished player set.
 */
public final class VanishState {

    /**
     * Adding a UUID twice, or removing one that is absent, leaves the set unchanged.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public boolean isVanished(UUID playerId) {
        return this.vanished.contains(playerId);
    }

    public void add(UUID playerId) {
        this.vanished.add(playerId);
    }

    public void remove(UUID playerId) {
        this.vanished.remove(playerId);
    }

    public boolean hasAny() {
        return !this.vanished.isEmpty();
    }

    /**
     * Returns an unmodifiable copy, so callers can iterate over it while other threads keep adding
     * and removing players.
     */
    public Set<UUID> snapshot() {
        return Set.copyOf(this.vanished);
    }

}
