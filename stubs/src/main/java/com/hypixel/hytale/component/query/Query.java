// Stand-in for the Hytale server API (com.hypixel.hytale…): entity filter of a system.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<ECS_TYPE> {
    static <ECS_TYPE> Query<ECS_TYPE> any() {
        return (store, ref) -> true;
    }

    // Internal: whether the entity matches.
    boolean test(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref);
}
