// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.CommandUtil): helpers for raw command input.
package com.hypixel.hytale.server.core.command.system;

public class CommandUtil {

    private CommandUtil() {
    }

    // Drops the first token (the command or alias as typed) and returns the rest: "msg bob hi" -> "bob hi".
    public static String stripCommandName(String input) {
        String line = input.stripLeading();
        int space = 0;
        while (space < line.length() && !Character.isWhitespace(line.charAt(space))) {
            space++;
        }
        return line.substring(space).stripLeading();
    }
}
