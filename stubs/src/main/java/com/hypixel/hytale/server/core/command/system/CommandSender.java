// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.CommandSender): who runs a command (PlayerRef or ConsoleSender).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {

    String getUsername();

    UUID getUuid();

    boolean hasPermission(String permission);

    void sendMessage(Message message);
}
