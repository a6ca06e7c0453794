/*
 * Renders one kit as an entry in a choice-based UI page. It appends the kit entry layout into
 * #KitGroup and fills in the kit name, a translated status line with a colour, and the delete
 * label. The status is chosen in priority order from KitService checks on the viewing player's
 * UUID: no access, then a used one-time claim, then an active cooldown, otherwise available.
 * getKit returns the wrapped kit to code that holds the element.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.ui;

import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Represents a choice element for a kit in the UI.
 */
public class KitElement extends ChoiceElement {

    private static final String PAGE_LAYOUT = "Pages/EssentialsPlus_kitentry.ui";

    private final Kit kit;

    public KitElement(@Nonnull final Kit kit) {
        this.kit = kit;
    }

    @Override
    public void addButton(final UICommandBuilder commandBuilder, final UIEventBuilder eventBuilder,
                          final String selector, final PlayerRef playerRef) {
        
        // Each call appends a new copy of the entry layout, and the following sets address
        // elements under the given selector.
        commandBuilder.append("#KitGroup", PAGE_LAYOUT);
        
        commandBuilder.set(selector + " #KitName.Text", kit.getName());
        
        // Determine status and apply cooldown formatting
        String kitCooldown;
        String kitCooldownColor;
        
        boolean hasPermission = KitService.hasAccessToKit(playerRef.getUuid(), kit.getName());
        
        // Access is checked first, so a player without access sees neither cooldown nor one-time
        // state.
        if (!hasPermission) {
            kitCooldown = MessageUtils.getTranslated(playerRef, "essentialsplus.kit.gui.no_permission");
            kitCooldownColor = "#ff5555"; // Red for no permission
        } else if (KitService.isOneTimeClaimBlocked(kit, playerRef.getUuid(), false)) {
            kitCooldown = MessageUtils.getTranslated(playerRef, "essentialsplus.kit.gui.onetime_claimed");
            kitCooldownColor = "#ffaa55"; // Orange for one-time claimed
        } else {
            long cooldownMs = KitService.getCooldown(kit, playerRef.getUuid(), false);
            // getCooldown only decides whether a cooldown is active. The time shown comes from
            // kit.getRemainingCooldown and is formatted by TimeUtil.
            if (cooldownMs > 0) {
                long remainingMs = kit.getRemainingCooldown(playerRef.getUuid());
                String timeFormatted = TimeUtil.formatTime(remainingMs);
                kitCooldown = MessageUtils.getTranslated(playerRef, "essentialsplus.kit.gui.cooldown", Map.of("{time}", timeFormatted));
                kitCooldownColor = "#ffff55"; // Yellow for cooldown
            } else {
                kitCooldown = MessageUtils.getTranslated(playerRef, "essentialsplus.kit.gui.available");
                kitCooldownColor = "#55ff55"; // Green for available
            }
        }
        
        commandBuilder.set(selector + " #KitCooldown.Text", kitCooldown);
        // The colour is written as a hex string into the text style: red, orange, yellow or green,
        // matching the four status branches.
        commandBuilder.set(selector + " #KitCooldown.Style.TextColor", kitCooldownColor);

        // Set translations for buttons
        commandBuilder.set(selector + " #DeleteLabel.Text", MessageUtils.getTranslated(playerRef, "essentialsplus.kit.gui.delete"));
    }

    public Kit getKit() {
        return kit;
    }
}
