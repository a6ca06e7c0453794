/*
 * Toggles vanish mode for a named online player on the sender's behalf, gated by the
 * essentialsplus.vanish.other permission. The typed name is resolved to a PlayerRef, and its
 * entity reference is checked for validity. The state is then flipped through the VanishManager
 * singleton, and translated messages tell both the sender and the target the new state.
 */
package de.rennetia.essentialsplus.features.player.status.vanish.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;

import java.util.Map;

import javax.annotation.Nonnull;

public class VanishOtherCommand extends CommandBase {

    /**
     * The argument is parsed as plain text, and only its suggestions come from the online-player
     * list, so any string is accepted and the name lookup in executeSync decides whether it
     * matches a player.
     */
    @Nonnull
    private final RequiredArg<String> targetPlayerArg =
            withRequiredArg("player", "Toggle vanish mode for another player.", ArgTypes.STRING)
                    .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public VanishOtherCommand() {
        super("Toggle vanish mode for another player.");
        requirePermission("essentialsplus.vanish.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String targetName = targetPlayerArg.get(context);

        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetName);
        // A null result means no player has that name; the sender is told and no vanish state
        // changes.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A ref can exist yet point at a removed entity, so validity is checked before vanish
        // state is touched.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        VanishManager vanishManager = VanishManager.getInstance();
        // toggleVanish returns the state after the flip, and that value picks the enabled or
        // disabled message pair below.
        boolean nowVanished = vanishManager.toggleVanish(targetPlayerRef);

        if (nowVanished) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.vanish.enabled.other", Map.of("{player}", targetPlayerRef.getUsername()));
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.vanish.enabled");
        } else {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.vanish.disabled.other", Map.of("{player}", targetPlayerRef.getUsername()));
            MessageUtils.sendTranslated(targetPlayerRef, "essentialsplus.vanish.disabled");
        }
    }
}
