/*
 * Lets a sender toggle free camera mode for another player named in an argument. The name is
 * resolved to a PlayerRef, and its entity reference is checked. The toggle then runs through the
 * target world's execute and mirrors the self command: it flips the state recorded in the shared
 * list, sends the packet, updates the list, and messages both the sender and the target.
 */
package de.rennetia.essentialsplus.features.player.status.freecam.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.camera.SetFlyCameraMode;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.freecam.FreecamListener;

import java.util.Map;

import javax.annotation.Nonnull;

@SuppressWarnings("NullableProblems")
public class FreecamOtherCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public FreecamOtherCommand() {
        super("Toggle free camera mode for another player.");
        // The argument is parsed as a plain string, and online player names are only offered as
        // suggestions, so any text can arrive and has to be resolved by name below.
        this.targetPlayerArg = this.withRequiredArg(
                "player",
                "Toggle free camera mode for another player.",
                ArgTypes.STRING
        ).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        this.requirePermission("essentialsplus.freecam.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext commandContext) {
        String targetName = this.targetPlayerArg.get(commandContext);
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // A name that does not resolve stops here, and the typed name is echoed into the error
        // message through the {player} placeholder.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // Without a valid reference, the target's store and world cannot be reached, so the
        // command stops before the freecam list or any packet is touched.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();
        // The world is taken from the target's entity store rather than from the sender. The state
        // change goes through that world's execute instead of running directly in executeSync.
        targetWorld.execute(() -> {
            // The direction comes from the shared list, as in the self command: a target who is
            // not listed gets true and is added.
            boolean newMode = !FreecamListener.isInFreecam(targetPlayerRef.getUuid());
            SetFlyCameraMode setFlyCameraMode = new SetFlyCameraMode(newMode);
            targetPlayerRef.getPacketHandler().write(setFlyCameraMode);
            if (newMode) {
                FreecamListener.addToFreecam(targetPlayerRef.getUuid());
                // The sender gets the ".other" message with the target's username, while the
                // target gets the same message as when toggling their own camera.
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.freecam.enabled.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.freecam.enabled");
            } else {
                FreecamListener.removeFromFreecam(targetPlayerRef.getUuid());
                MessageUtils.sendTranslated(commandContext.sender(), "essentialsplus.freecam.disabled.other",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.freecam.disabled");
            }
        });
    }
}
