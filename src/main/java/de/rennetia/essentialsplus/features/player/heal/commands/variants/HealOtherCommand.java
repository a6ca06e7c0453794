/*
 * Heals a named player, as the usage variant of heal that takes one argument. The name is resolved
 * to an online PlayerRef, then to its entity ref and store. The target's World is taken from the
 * store's external data, and the heal is scheduled on that world through execute. Because it
 * extends CommandBase and has no player check, the sender appears only as a message recipient and
 * as the {player} value in the target's message.
 */
package de.rennetia.essentialsplus.features.player.heal.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class HealOtherCommand extends CommandBase {
    @Nonnull
    private final RequiredArg<String> targetPlayerArg =
            withRequiredArg("player", "Heal another player to full health.", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public HealOtherCommand() {
        super("Heal another player to full health.");
        this.requirePermission("essentialsplus.heal.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);
        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // An unresolved name ends the command with an error that echoes the typed name.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A resolved player with no live entity ref is reported as not in a world and is left
        // untouched.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.heal.error.player_not_in_world");
            return;
        }

        // The store is taken from the target's ref, and its external data yields the target's
        // world, which may differ from the sender's.
        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();

        targetWorld.execute(() -> {
            // The component lookup happens inside the world task, on the target world's execution
            // context.
            EntityStatMap esm = targetStore.getComponent(targetRef, EntityStatMap.getComponentType());
            if (esm == null) {
                // A missing stat map is reported only to the sender; the target is not messaged.
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found", Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }
            esm.maximizeStatValue(DefaultEntityStatTypes.getHealth());

            MessageUtils.sendTranslated(context.sender(), "essentialsplus.heal.success.other", Map.of("{player}", targetPlayerRef.getUsername())); // Sender feedback
            // In the target's message, {player} is filled with the sender's username.
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.heal.success", Map.of("{player}", context.sender().getUsername())); // Receiver feedback
        });
    }
}
