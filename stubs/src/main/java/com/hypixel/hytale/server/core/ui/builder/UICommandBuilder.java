// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.ui.builder.UICommandBuilder): records the UI
// commands of a page build or update (load documents, append list children, clear, set properties).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UICommandBuilder {
    // Stand-in internal: kinds of recorded commands.
    public enum Kind { APPEND, APPEND_INLINE, CLEAR, SET }

    // Stand-in internal: one command; selector is null for a top-level APPEND; value is the document path, the inline
    // markup or the property value.
    public record Command(Kind kind, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder() {
    }

    public UICommandBuilder append(String documentPath) {
        return add(Kind.APPEND, null, documentPath);
    }

    public UICommandBuilder append(String selector, String documentPath) {
        return add(Kind.APPEND, selector, documentPath);
    }

    public UICommandBuilder appendInline(String selector, String markup) {
        return add(Kind.APPEND_INLINE, selector, markup);
    }

    public UICommandBuilder clear(String selector) {
        return add(Kind.CLEAR, selector, null);
    }

    public UICommandBuilder set(String selector, String value) {
        return add(Kind.SET, selector, value);
    }

    public UICommandBuilder set(String selector, boolean value) {
        return add(Kind.SET, selector, value);
    }

    public UICommandBuilder set(String selector, int value) {
        return add(Kind.SET, selector, value);
    }

    public UICommandBuilder set(String selector, Message value) {
        return add(Kind.SET, selector, value);
    }

    public UICommandBuilder setObject(String selector, Object value) {
        return add(Kind.SET, selector, value);
    }

    // Stand-in internal.
    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    private UICommandBuilder add(Kind kind, String selector, Object value) {
        commands.add(new Command(kind, selector, value));
        return this;
    }
}
