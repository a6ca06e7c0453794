/*
 * Renders one warp as an entry of a choice page. For each entry it appends the warp entry layout
 * into #WarpGroup and fills child elements under the given selector. Players holding the per-warp
 * permission node or the wildcard node see the world name and rounded coordinates; others see a
 * translated no-permission text. Reorder and delete labels are filled with translations in both
 * cases. getWarp exposes the wrapped warp to callers.
 */
package de.rennetia.essentialsplus.features.teleportation.warp.commands.ui;

import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.warp.Warp;

import java.util.Map;

import javax.annotation.Nonnull;

public class WarpElement extends ChoiceElement {
    private final Warp warp;
    /**
     * Each addButton call appends one copy of this layout. The selector argument addresses the
     * #WarpName, #WarpLocation and label children inside it.
     */
    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_warpentry.ui";

    /**
     * The warp is kept by reference; its name, world and position are read each time addButton
     * runs.
     */
    public WarpElement(@Nonnull Warp warp) {
        this.warp = warp;
    }

    @Override
    public void addButton(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, String selector,
            PlayerRef playerRef) {
        commandBuilder.append("#WarpGroup", PAGE_LAYOUT);
        commandBuilder.set(selector + " #WarpName.Text", warp.getName());

        // The per-warp node uses the lowercased name, e.g. a warp named Market checks
        // essentialsplus.warp.market.
        String permission = "essentialsplus.warp." + warp.getName().toLowerCase();
        // Only a result equal to Boolean.TRUE counts as granted; the wildcard check below uses the
        // same rule.
        boolean hasSpecific = PermissionsModule.get().hasPermission(playerRef.getUuid(), permission) == Boolean.TRUE;
        boolean hasWildcard = PermissionsModule.get()
                .hasPermission(playerRef.getUuid(), "essentialsplus.warp.*") == Boolean.TRUE;
        boolean hasPermission = hasSpecific || hasWildcard;

        String description;
        if (!hasPermission) {
            description = MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.no_permission");
        } else {
            // This label is used when the warp's world UUID matches no world known to the
            // Universe.
            String worldName = "Unknown World";
            World w = Universe.get().getWorld(warp.getWorld());
            if (w != null) {
                worldName = w.getName();
            }

            // Translation key: essentialsplus.warp.gui.description
            description = MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.description", Map.of(
                    "{world}", worldName,
                    "{x}", String.format("%.0f", warp.getPosition().x),
                    "{y}", String.format("%.0f", warp.getPosition().y),
                    "{z}", String.format("%.0f", warp.getPosition().z)));
        }
        // The text written here is either the permission notice or the description whose
        // coordinates %.0f rounded half up, so 12.6 shows as 13 and -3.5 as -4.
        commandBuilder.set(selector + " #WarpLocation.Text", description);

        // Set reorder and delete labels
        commandBuilder.set(selector + " #OrderUpLabel.Text",
                MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.order.up"));
        // These labels are set regardless of permission, so every entry carries reorder and delete
        // text.
        commandBuilder.set(selector + " #OrderDownLabel.Text",
                MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.order.down"));
        commandBuilder.set(selector + " #DeleteLabel.Text",
                MessageUtils.getTranslated(playerRef, "essentialsplus.warp.gui.delete"));
    }

    /**
     * Returns the same Warp instance passed to the constructor.
     */
    public Warp getWarp() {
        return warp;
    }
}
