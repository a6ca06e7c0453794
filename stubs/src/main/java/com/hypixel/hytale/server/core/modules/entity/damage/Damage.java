// Stand-in for the Hytale server API (com.hypixel.hytale…): ECS event, damage about to be dealt to the entity.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.server.core.event.events.ecs.CancellableEcsEvent;

public class Damage extends CancellableEcsEvent {
    private final int damageCauseIndex;
    private float amount;

    public Damage(int damageCauseIndex, float amount) {
        this.damageCauseIndex = damageCauseIndex;
        this.amount = amount;
    }

    public int getDamageCauseIndex() {
        return damageCauseIndex;
    }

    // Internal.
    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
