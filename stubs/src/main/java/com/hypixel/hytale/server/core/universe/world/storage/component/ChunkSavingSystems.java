// Stand-in for the Hytale server API (com.hypixel.hytale…): chunk saving; Data is the chunk store's save-queue resource.
package com.hypixel.hytale.server.core.universe.world.storage.component;

public class ChunkSavingSystems {
    public static class Data {
        // Chunks are saved as soon as they are generated here, so nothing is ever queued.
        public void clearSaveQueue() {
        }
    }
}
