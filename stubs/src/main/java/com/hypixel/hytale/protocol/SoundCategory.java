// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.SoundCategory): mixer category of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    Music,
    SFX
}
