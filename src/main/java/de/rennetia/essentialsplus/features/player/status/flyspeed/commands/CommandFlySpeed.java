package de.rennetia.essentialsplus.features.player.status.flyspeed.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.fly.FlyStatusManager;
import de.rennetia.essentialsplus.features.player.status.flyspeed.commands.subcommands.FlySpeedResetCommand;
import de.rennetia.essentialsplus.features.player.status.flyspeed.commands.variants.FlySpeedOtherCommand;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandFlySpeed extends AbstractPlayerCommand {

    public static final double MIN_SPEED = 0.0;
    public static final double MAX_SPEED = 15.0;

    @Nonnull
    private final RequiredArg<Double> speedArg = withRequiredArg(
            "speed",
            "Fly speed multiplier (0.0–" + MAX_SPEED + "). A value of 1.0 equals the default fly speed.",
            ArgTypes.DOUBLE
    ).withSuggestionOverride(ArgTypeFlySpeed.INSTANCE);

    public CommandFlySpeed() {
        super("flyspeed", "Set your fly speed while fly mode is active.");

        this.addAliases("eflyspeed", "fspeed");
        this.requirePermission("essentialsplus.flyspeed.self");
        this.addUsageVariant(new FlySpeedOtherCommand());
        this.addSubCommand(new FlySpeedResetCommand());
    }

    /**
     * Checks whether the given player is allowed to use flyspeed.
     * A player may use flyspeed if they have fly mode explicitly activated via the fly command,
     * or if they are currently in creative gamemode.
     *
     * @param store    The entity store
     * @param ref      The player's entity reference
     * @param playerRef The PlayerRef
     * @return true if flyspeed is permitted
     */
    public static boolean canUseFlySpeed(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef) {
        if (FlyStatusManager.getInstance().hasFly(playerRef)) {
            return true;
        }
        Player playerComponent = store.getComponent(ref, Player.getComponentType());
        return playerComponent != null && playerComponent.getGameMode() == GameMode.Creative;
    }

    /**
     * Calculates the fly speed from the default values and applies it to the player.
     *
     * @param movementManager The player's movement manager
     * @param speedMultiplier The desired speed multiplier (1.0 = default)
     * @param playerRef       The PlayerRef (for network update)
     */
    public static void applyFlySpeed(
            @Nonnull MovementManager movementManager,
            double speedMultiplier,
            @Nonnull PlayerRef playerRef) {

        float defaultH = MovementConfig.DEFAULT_MOVEMENT.getHorizontalFlySpeed();
        float defaultV = MovementConfig.DEFAULT_MOVEMENT.getVerticalFlySpeed();

        MovementSettings settings = movementManager.getSettings();
        settings.horizontalFlySpeed = (float) (defaultH * speedMultiplier);
        settings.verticalFlySpeed   = (float) (defaultV * speedMultiplier);

        movementManager.update(playerRef.getPacketHandler());
    }

    /**
     * Formats a double value for display: strips decimal places for whole numbers (e.g. "2.0" → "2").
     *
     * @param value The value to format
     * @return Formatted string
     */
    @Nonnull
    public static String formatSpeed(double value) {
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((int) value);
        }
        return String.format("%.1f", value);
    }

    @Override
    @NonNullDecl
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world) {

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            if (!canUseFlySpeed(store, ref, playerRef)) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.flyspeed.error.no_fly");
                return;
            }

            double speed = speedArg.get(context);

            if (speed < MIN_SPEED || speed > MAX_SPEED) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.flyspeed.error.invalid_range",
                        Map.of("{min}", formatSpeed(MIN_SPEED), "{max}", formatSpeed(MAX_SPEED)));
                return;
            }

            MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
            if (movementManager == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
                return;
            }

            applyFlySpeed(movementManager, speed, playerRef);
            MessageUtils.sendTranslated(playerRef, "essentialsplus.flyspeed.success",
                    Map.of("{speed}", formatSpeed(speed)));
        });
    }
}
