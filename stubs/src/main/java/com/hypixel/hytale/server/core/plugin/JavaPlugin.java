// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.plugin.JavaPlugin): base class of a plug-in's main class.
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin extends PluginBase {

    public JavaPlugin(JavaPluginInit init) {
        super(init.getDataDirectory());
    }
}
