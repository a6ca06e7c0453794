// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.console.ConsoleSender): the server console as a command sender; has every permission.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.UUID;

import standin.Output;

public class ConsoleSender implements CommandSender {

    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private static final UUID CONSOLE_UUID = new UUID(0L, 0L);

    private ConsoleSender() {
    }

    @Override
    public String getUsername() {
        return "Console";
    }

    @Override
    public UUID getUuid() {
        return CONSOLE_UUID;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Message message) {
        Output.print("console", message == null ? "" : message.getPlainText());
    }
}
