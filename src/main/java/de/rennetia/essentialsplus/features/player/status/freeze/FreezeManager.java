/*
 * Tracks frozen players through one shared instance that combines an in-memory UUID list with the
 * frozen flag stored on each User. Writes update the list every time and the User only when a
 * record exists, which is then saved. Reads prefer the User flag and fall back to the list, so the
 * list decides only for players without User data.
 */
package de.rennetia.essentialsplus.features.player.status.freeze;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings({"NullableProblems", "unused", "BooleanMethodIsAlwaysInverted"})
public class FreezeManager {
    private static final FreezeManager INSTANCE = new FreezeManager();
    // The synchronized wrapper guards single add, remove and contains calls. It is a List, so
    // adding the same UUID twice stores two entries and one remove drops only one of them.
    private final List<UUID> frozenPlayers = Collections.synchronizedList(new ArrayList<>());

    private FreezeManager() {}

    @Nonnull
    public static FreezeManager getInstance() {
        return INSTANCE;
    }

    public boolean isFrozen(@Nonnull UUID playerId) {
        // Try to get from User first
        User user = EssentialsPlus.getUserManager().getUserIfExists(playerId);
        if (user != null) {
            return user.isFrozen();
        }

        // Fallback to in-memory list for players without User data yet
        return frozenPlayers.contains(playerId);
    }

    public boolean isFrozen(@Nonnull PlayerRef playerRef) {
        return isFrozen(playerRef.getUuid());
    }

    public void addFrozenPlayer(@Nonnull UUID playerId) {
        frozenPlayers.add(playerId);
        User user = EssentialsPlus.getUserManager().getUserIfExists(playerId);
        if (user != null) {
            user.setFrozen(true);
            EssentialsPlus.getUserManager().saveUser(user);
        }
    }

    @Nullable
    public boolean removeFrozenPlayer(@Nonnull UUID playerId) {
        // The return value reflects only the in-memory list. A player marked frozen only through
        // the User flag yields false, even though that flag is still cleared and saved.
        boolean wasFrozen = frozenPlayers.remove(playerId);
        User user = EssentialsPlus.getUserManager().getUserIfExists(playerId);
        if (user != null) {
            user.setFrozen(false);
            EssentialsPlus.getUserManager().saveUser(user);
        }
        return wasFrozen;
    }

    @Nullable
    public boolean removeFrozenPlayer(@Nonnull PlayerRef playerRef) {
        return removeFrozenPlayer(playerRef.getUuid());
    }
}
