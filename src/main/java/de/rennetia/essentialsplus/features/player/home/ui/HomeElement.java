/*
 * Renders one home as an entry in the home list page. It appends the entry layout into the home
 * group and fills in the name, a translated location line, and the labels for reordering and
 * deleting. The wrapped home stays reachable through getHome, so code handling the entry can tell
 * which home it shows.
 */
package de.rennetia.essentialsplus.features.player.home.ui;

import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.Home;

import java.util.Map;

import javax.annotation.Nonnull;

public class HomeElement extends ChoiceElement {
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_homeentry.ui";
    private final Home home;

    public HomeElement(@Nonnull Home home) {
        super();
        this.home = home;
    }

    @Override
    public void addButton(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, String selector, PlayerRef playerRef) {
        // The layout is appended before any text is set, since the following set calls address
        // elements inside the entry through the selector passed in by the caller.
        commandBuilder.append("#HomeGroup", PAGE_LAYOUT);
        
        commandBuilder.set(selector + " #HomeName.Text", this.home.getName());
        
        // Location info
        String worldName = "Unknown World";
        // If no world is found for the home's identifier, the row keeps the "Unknown World"
        // fallback instead of failing.
        World world = Universe.get().getWorld(this.home.getWorld());
        if (world != null) {
            worldName = world.getName();
        }
        
        // Coordinates are rounded to whole numbers by "%.0f": a home at x = 12.5 shows 13, and x =
        // -0.4 shows -0.
        String description = MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.description",
                Map.of(
                        "{world}", worldName,
                        "{x}", String.format("%.0f", this.home.getPosition().x),
                        "{y}", String.format("%.0f", this.home.getPosition().y),
                        "{z}", String.format("%.0f", this.home.getPosition().z)
                )
        );
        
        commandBuilder.set(selector + " #HomeLocation.Text", description);
        commandBuilder.set(selector + " #OrderUpLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.order.up"));
        commandBuilder.set(selector + " #OrderDownLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.order.down"));
        commandBuilder.set(selector + " #DeleteLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.home.gui.delete"));
    }

    /**
     * Returns the same Home instance the element was built with.
     */
    public Home getHome() {
        return this.home;
    }
}
