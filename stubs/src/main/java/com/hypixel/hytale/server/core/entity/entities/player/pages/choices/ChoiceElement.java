// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement):
// one entry of a list page, which adds its own UI into the list.
package com.hypixel.hytale.server.core.entity.entities.player.pages.choices;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class ChoiceElement {
    public ChoiceElement() {
    }

    public abstract void addButton(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, String selector, PlayerRef playerRef);
}
