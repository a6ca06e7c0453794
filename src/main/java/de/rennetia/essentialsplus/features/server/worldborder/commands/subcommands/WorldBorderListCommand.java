/*
 * Lists every world border known to the world border manager for the command sender. When there
 * are none it sends a single empty message; otherwise it sends a header with the count, then one
 * translated entry per border holding its world name, a shape summary and the enforcement mode's
 * enum name.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.worldborder.RoundWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.SquareWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorder;

import java.util.Map;

import javax.annotation.Nonnull;

public class WorldBorderListCommand extends CommandBase {

    public WorldBorderListCommand() {
        super("list", "List all world borders.");

        requirePermission("essentialsplus.worldborder.list");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        Map<String, WorldBorder> borders = EssentialsPlus.getWorldBorderManager().getAllBorders();

        // Returning early here keeps a header reading zero from being sent ahead of no entries.
        if (borders.isEmpty()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.worldborder.list.empty");
            return;
        }

        MessageUtils.sendTranslated(context.sender(), "essentialsplus.worldborder.list.header",
                Map.of("{count}", String.valueOf(borders.size())));

        // Entries appear in the iteration order of the returned map's values.
        for (WorldBorder border : borders.values()) {
            String shapeInfo;
            if (border instanceof RoundWorldBorder) {
                RoundWorldBorder round = (RoundWorldBorder) border;
                // With center 100, -50 and radius 250 this gives "round (center: 100.0, -50.0 |
                // radius: 250.0)"; String.format without a locale uses the default locale, so the
                // decimal separator can differ.
                shapeInfo = String.format("round (center: %.1f, %.1f | radius: %.1f)",
                        round.getCenterX(), round.getCenterZ(), round.getRadius());
            } else if (border instanceof SquareWorldBorder) {
                SquareWorldBorder square = (SquareWorldBorder) border;
                shapeInfo = String.format("square (%.1f to %.1f, %.1f to %.1f)",
                        square.getMinX(), square.getMaxX(), square.getMinZ(), square.getMaxZ());
            } else {
                // Any other WorldBorder subtype lands here, so a new shape needs its own branch to
                // show details.
                shapeInfo = "unknown";
            }

            // Map.of rejects null values, so a null world name would throw NullPointerException
            // before the entry is sent.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.worldborder.list.entry",
                    Map.of("{world}", border.getWorldName(),
                            "{shape}", shapeInfo,
                            "{mode}", border.getEnforcementMode().name()));
        }
    }
}
