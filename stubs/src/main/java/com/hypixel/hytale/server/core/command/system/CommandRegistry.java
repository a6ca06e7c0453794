// Stand-in for the Hytale server API (what PluginBase.getCommandRegistry() returns): registers a plug-in's commands with the CommandManager.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
    }
}
