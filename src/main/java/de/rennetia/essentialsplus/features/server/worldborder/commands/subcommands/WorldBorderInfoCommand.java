/*
 * Reports the current world's border to the player, and changes nothing. It sends a header, then a
 * shape-specific line, then the enforcement mode, and last the warning distance. The border is
 * read from the plugin's world-border manager. The warning distance is read from the global
 * world-border config, so every world shows the same value. A world without a border gets only the
 * no_border error. Round borders show center, radius and diameter; square borders show their X and
 * Z bounds plus the derived width and depth.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.worldborder.RoundWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.SquareWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorder;

import java.util.Map;

import javax.annotation.Nonnull;

public class WorldBorderInfoCommand extends AbstractPlayerCommand {

    public WorldBorderInfoCommand() {
        super("info", "Display information about the current world's border.");

        requirePermission("essentialsplus.worldborder.info");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        String worldName = world.getName();
        WorldBorder border = EssentialsPlus.getWorldBorderManager().getBorder(worldName);

        if (border == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.no_border",
                    Map.of("{world}", worldName));
            return;
        }

        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.header",
                Map.of("{world}", worldName));

        // A border that is neither round nor square skips the shape line, but still shows the mode
        // and warning distance.
        if (border instanceof RoundWorldBorder) {
            RoundWorldBorder round = (RoundWorldBorder) border;
            // Diameter is derived rather than stored: radius 250.0 prints as diameter 500.0. Every
            // value here uses one decimal place.
            double diameter = round.getRadius() * 2;
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.round",
                    Map.of("{centerX}", String.format("%.1f", round.getCenterX()),
                            "{centerZ}", String.format("%.1f", round.getCenterZ()),
                            "{radius}", String.format("%.1f", round.getRadius()),
                            "{diameter}", String.format("%.1f", diameter)));
        } else if (border instanceof SquareWorldBorder) {
            SquareWorldBorder square = (SquareWorldBorder) border;
            // Width and depth are max minus min per axis, so minX -100 and maxX 300 give a width
            // of 400.0.
            double width = square.getMaxX() - square.getMinX();
            double depth = square.getMaxZ() - square.getMinZ();
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.square",
                    Map.of("{minX}", String.format("%.1f", square.getMinX()),
                            "{maxX}", String.format("%.1f", square.getMaxX()),
                            "{minZ}", String.format("%.1f", square.getMinZ()),
                            "{maxZ}", String.format("%.1f", square.getMaxZ()),
                            "{width}", String.format("%.1f", width),
                            "{depth}", String.format("%.1f", depth)));
        }

        // Display enforcement mode
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.mode",
                Map.of("{mode}", border.getEnforcementMode().name()));

        // Show damage amount if applicable
        if (border.getEnforcementMode().name().equals("DAMAGE")) {
            // This line is reached only when the mode's enum constant name is exactly DAMAGE. The
            // shown amount is fixed at 1.0 here, and no border or config value is read for it.
            float damageAmount = 1.0f;
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.damage",
                    Map.of("{damage}", String.format("%.1f", damageAmount)));
        }

        // Display warning distance
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.info.warning",
                Map.of("{distance}", String.format("%.1f",
                        EssentialsPlus.getConfigManager().getWorldBorderConfig().getWarningDistance())));
    }
}
