// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.ui.builder.UIEventBuilder): records which UI element
// events send which EventData back to the page.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UIEventBuilder {
    // Stand-in internal: one binding.
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder() {
    }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
        return this;
    }

    // Stand-in internal.
    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
