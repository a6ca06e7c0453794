/*
 * Handles the square subcommand of world border creation. It takes four explicit bounds and an
 * optional enforcement mode, validates them, and registers a SquareWorldBorder with the shared
 * world border manager. Unlike the round variant it never reads the player's position; the player
 * only supplies the world and receives the replies. Checks run in a fixed order: existing border,
 * X bounds, Z bounds, then mode. The first failure sends one translated error and returns before
 * anything is stored.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.create;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.worldborder.EnforcementMode;
import de.rennetia.essentialsplus.features.server.worldborder.SquareWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorder;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates a square world border with explicit coordinates.
 */
public class WorldBorderCreateSquareCommand extends AbstractPlayerCommand {

    private final RequiredArg<Double> minXArg;
    private final RequiredArg<Double> maxXArg;
    private final RequiredArg<Double> minZArg;
    private final RequiredArg<Double> maxZArg;
    private final OptionalArg<String> modeArg;

    public WorldBorderCreateSquareCommand() {
        super("square", "Create a square world border.");
        // Arguments are registered as minX, minZ, maxX, maxZ. This order differs from both the
        // field declarations and the SquareWorldBorder constructor's minX, maxX, minZ, maxZ.
        this.minXArg = withRequiredArg("minX", "Minimum X coordinate", ArgTypes.DOUBLE);
        this.minZArg = withRequiredArg("minZ", "Minimum Z coordinate", ArgTypes.DOUBLE);
        this.maxXArg = withRequiredArg("maxX", "Maximum X coordinate", ArgTypes.DOUBLE);
        this.maxZArg = withRequiredArg("maxZ", "Maximum Z coordinate", ArgTypes.DOUBLE);
        this.modeArg = withOptionalArg("mode", "Enforcement mode (INVISIBLE_WALL, TELEPORT, DAMAGE)", ArgTypes.STRING);
        requirePermission("essentialsplus.worldborder.create");
    }

    @Override
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        String worldName = world.getName();
        
        // Check if border already exists
        WorldBorder existingBorder = EssentialsPlus.getWorldBorderManager().getBorder(worldName);
        // An existing border of either shape blocks creation. This check precedes coordinate
        // validation, so it is reported instead of any bound error.
        if (existingBorder != null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.already_exists",
                Map.of("{world}", worldName));
            return;
        }

        // Parse coordinates
        double minX = minXArg.get(context);
        double maxX = maxXArg.get(context);
        double minZ = minZArg.get(context);
        double maxZ = maxZArg.get(context);

        // Validate coordinates
        if (minX >= maxX) {
            // Equal bounds count as invalid, so the area must have positive width: minX 10 with
            // maxX 10 is refused, as is minX 20 with maxX 10, and inverted bounds are not swapped.
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.invalid_coordinates_x");
            return;
        }
        // Z is checked only after X passes, so when both axes are inverted the player sees only
        // the X error.
        if (minZ >= maxZ) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.invalid_coordinates_z");
            return;
        }

        // Parse mode
        String modeStr = modeArg.get(context);
        // A missing mode defaults to INVISIBLE_WALL and still passes through fromString like a
        // typed value.
        if (modeStr == null) {
            modeStr = "INVISIBLE_WALL";
        }
        
        EnforcementMode mode = EnforcementMode.fromString(modeStr);
        // A null lookup result means the text named no known mode, and that text is echoed back
        // unchanged.
        if (mode == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.invalid_mode",
                Map.of("{mode}", modeStr));
            return;
        }

        // Create and save border
        SquareWorldBorder border = new SquareWorldBorder(worldName, minX, maxX, minZ, maxZ, mode);
        // Reached only when every check has passed, so rejected input never changes the manager's
        // stored borders.
        EssentialsPlus.getWorldBorderManager().setBorder(border);

        // Each bound is shown with one decimal in the default locale, so minX -500 prints as
        // -500.0 and maxZ 12.345 as 12.3.
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.create.success", Map.of(
            "{world}", worldName,
            "{shape}", "square",
            "{mode}", mode.name(),
            "{minX}", String.format("%.1f", minX),
            "{maxX}", String.format("%.1f", maxX),
            "{minZ}", String.format("%.1f", minZ),
            "{maxZ}", String.format("%.1f", maxZ)
        ));
    }
}
