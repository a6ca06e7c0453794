/*
 * Handles the round subcommand of world border creation. It reads a required radius and an
 * optional enforcement mode, takes the caller's current X and Z as the circle's center, and
 * registers a RoundWorldBorder with the shared world border manager. The checks run in order:
 * existing border, radius, mode, then the player transform. The first failure sends one translated
 * error and returns, so setBorder is reached only when all of them pass.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.create;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.worldborder.EnforcementMode;
import de.rennetia.essentialsplus.features.server.worldborder.RoundWorldBorder;
import de.rennetia.essentialsplus.features.server.worldborder.WorldBorder;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates a round world border at the player's current position.
 */
public class WorldBorderCreateRoundCommand extends AbstractPlayerCommand {

    private final RequiredArg<Double> radiusArg;
    private final OptionalArg<String> modeArg;

    public WorldBorderCreateRoundCommand() {
        super("round", "Create a round world border.");
        this.radiusArg = withRequiredArg("radius", "Radius of the circular border", ArgTypes.DOUBLE);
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
        // A world that already has a border of any shape is refused, not overwritten. This check
        // runs before any argument is read, so a duplicate reports already_exists even when the
        // radius or mode is also invalid.
        if (existingBorder != null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.already_exists",
                Map.of("{world}", worldName));
            return;
        }

        // Parse radius
        double radius = radiusArg.get(context);
        // Zero and negative radii are both rejected, so radius 0 or -5 each send invalid_radius.
        if (radius <= 0) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.invalid_radius");
            return;
        }

        // Parse mode
        String modeStr = modeArg.get(context);
        // An omitted mode falls back to INVISIBLE_WALL, which then goes through the same
        // fromString lookup as a typed value.
        if (modeStr == null) {
            modeStr = "INVISIBLE_WALL";
        }
        
        EnforcementMode mode = EnforcementMode.fromString(modeStr);
        // A null from fromString is treated as an unrecognised mode, and the raw text the player
        // typed is echoed in the error.
        if (mode == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.error.invalid_mode",
                Map.of("{mode}", modeStr));
            return;
        }

        // Get player position
        TransformComponent transformComponent = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position to center the circle on, so the command stops
        // instead of using a default center.
        if (transformComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Only X and Z are taken, so the player's height plays no part in the border created here.
        double centerX = transformComponent.getPosition().x;
        double centerZ = transformComponent.getPosition().z;

        // Create and save border
        RoundWorldBorder border = new RoundWorldBorder(worldName, centerX, centerZ, radius, mode);
        // Stored only after every check above has passed, so a rejected command leaves the
        // manager's borders unchanged.
        EssentialsPlus.getWorldBorderManager().setBorder(border);

        // Values are shown with one decimal through String.format in the default locale, so a
        // center X of 104.276 appears as 104.3 and a radius of 250 as 250.0.
        MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.create.success", Map.of(
            "{world}", worldName,
            "{shape}", "round",
            "{mode}", mode.name(),
            "{centerX}", String.format("%.1f", centerX),
            "{centerZ}", String.format("%.1f", centerZ),
            "{radius}", String.format("%.1f", radius)
        ));
    }
}
