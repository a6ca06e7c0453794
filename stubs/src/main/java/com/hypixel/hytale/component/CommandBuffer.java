// Stand-in for the Hytale server API (com.hypixel.hytale…): deferred store changes (no members used by the plug-in).
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
}
