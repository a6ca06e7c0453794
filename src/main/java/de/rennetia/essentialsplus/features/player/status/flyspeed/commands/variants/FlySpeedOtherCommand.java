/*
 * Implements a command that changes another player's fly speed. It reads a speed and a player
 * name, rejects speeds outside the CommandFlySpeed bounds, resolves the name to a PlayerRef
 * through PlayerNameResolver, and then queues the real work on that player's world. The queued
 * task checks fly eligibility and the MovementManager component, applies the speed through
 * CommandFlySpeed.applyFlySpeed, and tells both the sender and the target. The limits, formatting
 * and apply step all come from CommandFlySpeed, so changing them there changes this command too.
 */
package de.rennetia.essentialsplus.features.player.status.flyspeed.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.flyspeed.commands.ArgTypeFlySpeed;
import de.rennetia.essentialsplus.features.player.status.flyspeed.commands.CommandFlySpeed;

import java.util.Map;

import javax.annotation.Nonnull;

@SuppressWarnings({ "NullableProblems" })
public class FlySpeedOtherCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<Double> speedArg;

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public FlySpeedOtherCommand() {
        super("Set the fly speed of another player while their fly mode is active.");
        // Parsed with ArgTypes.DOUBLE, so any double gets through parsing; the allowed range is
        // checked separately in executeSync.
        this.speedArg = this.withRequiredArg(
                "speed",
                "Fly speed multiplier (0.0–15.0). A value of 1.0 equals the default fly speed.",
                ArgTypes.DOUBLE
        ).withSuggestionOverride(ArgTypeFlySpeed.INSTANCE);
        // Taken as a raw String, so an unknown name still reaches executeSync and gets the
        // player_name_not_found message.
        this.targetPlayerArg = this.withRequiredArg(
                "player",
                "The player whose fly speed will be changed.",
                ArgTypes.STRING
        ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        // Senders without this permission node cannot run the command.
        this.requirePermission("essentialsplus.flyspeed.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        double speed = this.speedArg.get(context);
        // Both bounds are inclusive, so a speed exactly equal to MIN_SPEED or MAX_SPEED passes.
        // This check runs before the player lookup, so an out-of-range speed is reported even when
        // the name is unknown.
        if (speed < CommandFlySpeed.MIN_SPEED || speed > CommandFlySpeed.MAX_SPEED) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.flyspeed.error.invalid_range",
                    Map.of("{min}", CommandFlySpeed.formatSpeed(CommandFlySpeed.MIN_SPEED), "{max}", CommandFlySpeed.formatSpeed(CommandFlySpeed.MAX_SPEED)));
            return;
        }

        String targetName = this.targetPlayerArg.get(context);
        // A null result means the name did not resolve; the sender is told and nothing is
        // scheduled.
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslatedWithOldTag(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        // The store and world come from the target's entity reference, so the task below runs on
        // the target's world, which can differ from the sender's.
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();
        // Formatted once and captured by the task, so both messages show the same text.
        String formattedSpeed = CommandFlySpeed.formatSpeed(speed);
        // The eligibility check, the component lookup and the speed change all happen inside this
        // task on the target world rather than directly in executeSync. As a result, every reply
        // to the sender is sent only when the task runs.
        targetWorld.execute(() -> {
            // If CommandFlySpeed.canUseFlySpeed rejects the target, the speed is left unchanged
            // and only the sender gets an error naming the target.
            if (!CommandFlySpeed.canUseFlySpeed(targetStore, targetRef, targetPlayerRef)) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.flyspeed.error.no_fly.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            MovementManager movementManager = targetStore.getComponent(targetRef,
                    MovementManager.getComponentType());
            if (movementManager == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
                return;
            }

            // Both success messages come after the apply call, so neither side is told of a change
            // before it is made; the target's message names the sender through getUsername.
            CommandFlySpeed.applyFlySpeed(movementManager, speed, targetPlayerRef);
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.flyspeed.success.other",
                    Map.of("{player}", targetPlayerRef.getUsername(), "{speed}", formattedSpeed));
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.flyspeed.success.other.target",
                    Map.of("{player}", context.sender().getUsername(), "{speed}", formattedSpeed));
        });
    }
}
