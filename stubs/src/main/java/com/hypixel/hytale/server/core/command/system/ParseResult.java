// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.ParseResult): collects the failure of parsing one argument.
package com.hypixel.hytale.server.core.command.system;

public class ParseResult {

    private String failure;

    // Internal: an argument type reports bad input with the reason shown as "Invalid <arg>: <reason>".
    public void fail(String reason) {
        this.failure = reason;
    }

    public boolean failed() {
        return failure != null;
    }

    public String getFailure() {
        return failure;
    }
}
