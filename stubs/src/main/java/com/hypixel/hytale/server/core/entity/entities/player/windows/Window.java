// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.windows.Window): a window
// shown beside a built-in page.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public abstract class Window {
}
