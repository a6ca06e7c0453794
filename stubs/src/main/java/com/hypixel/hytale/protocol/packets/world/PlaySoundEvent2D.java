// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D): a non-positional sound.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.ToClientPacket;

public class PlaySoundEvent2D implements ToClientPacket {

    public final int soundEventIndex;
    public final SoundCategory category;
    public final float volume;
    public final float pitch;

    public PlaySoundEvent2D(int soundEventIndex, SoundCategory category, float volume, float pitch) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
    }
}
