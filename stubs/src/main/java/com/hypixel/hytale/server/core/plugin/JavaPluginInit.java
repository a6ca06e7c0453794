// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.plugin.JavaPluginInit): what the host hands a plug-in's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {

    private final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
