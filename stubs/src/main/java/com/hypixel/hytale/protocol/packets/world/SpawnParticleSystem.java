// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem): a particle effect at a position.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.ToClientPacket;

public class SpawnParticleSystem implements ToClientPacket {

    public final String particleSystemId;
    public final Position position;
    public final Object rotation;
    public final float scale;
    public final Color color;
    public final float duration;

    // The plug-in always passes null as rotation, so its type is left open here.
    public SpawnParticleSystem(String particleSystemId, Position position, Object rotation, float scale, Color color, float duration) {
        this.particleSystemId = particleSystemId;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.color = color;
        this.duration = duration;
    }
}
