// Stand-in for the Hytale protocol (com.hypixel.hytale.protocol.ToClientPacket): marker of packets sent to a client.
package com.hypixel.hytale.protocol;

public interface ToClientPacket {
}
