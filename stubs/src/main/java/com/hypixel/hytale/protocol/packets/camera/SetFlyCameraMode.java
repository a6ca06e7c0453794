// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.packets.camera.SetFlyCameraMode): turns a client's free camera on or off.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.ToClientPacket;

public class SetFlyCameraMode implements ToClientPacket {

    public final boolean enabled;

    public SetFlyCameraMode(boolean enabled) {
        this.enabled = enabled;
    }
}
