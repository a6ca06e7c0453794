/*
 * Gives a kit to a named player on behalf of any command sender and needs the
 * essentialsplus.kit.other permission. The name is resolved through PlayerNameResolver, and the
 * player's entity reference must be present and valid. The command then finds the world that owns
 * that entity's store and queues the rest on that world's executor. There it reads the Player
 * component, calls the kit service with two extra true flags, and reports the outcome. On success
 * both the sender and the target get a message; on failure only the sender does.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;
import de.rennetia.essentialsplus.features.server.kits.kit.commands.ArgTypeKitName;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to give a kit to a specific player.
 */
public class KitOtherCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> kitName;

    @Nonnull
    private final RequiredArg<String> targetPlayerArg;

    public KitOtherCommand() {
        super("Give a kit to another player.");
        this.kitName = withRequiredArg("name", "The name of the kit", ArgTypeKitName.INSTANCE);
        // The argument is parsed as a plain string; ArgTypeOnlinePlayer only supplies suggestions.
        // Any typed text is therefore accepted here and checked by the resolver below.
        this.targetPlayerArg = withRequiredArg("player", "Give a kit to another player.", ArgTypes.STRING)
                .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        this.requirePermission("essentialsplus.kit.other");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String kitNameStr = kitName.get(context);
        String targetPlayerName = targetPlayerArg.get(context);

        PlayerRef targetPlayerRef = PlayerNameResolver.getPlayerByName(targetPlayerName);
        // A null result means no player matched the name, and the reply echoes the typed name as
        // {player}.
        if (targetPlayerRef == null) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found",
                    Map.of("{player}", targetPlayerName));
            return;
        }

        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        // A missing or invalid reference stops the command before any world task is queued.
        if (targetRef == null || !targetRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // Execute safely on the world thread
        Store<EntityStore> targetStore = targetRef.getStore();
        // The world comes from the target's own store, so the task runs where the target lives,
        // which may not be the sender's world.
        World targetWorld = targetStore.getExternalData().getWorld();

        targetWorld.execute(() -> {
            Player player = targetStore.getComponent(targetRef, Player.getComponentType());
            // A missing Player component uses the same key as the reference check above, but here
            // with the target's username as {player}.
            if (player == null) {
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found",
                        Map.of("{player}", targetPlayerRef.getUsername()));
                return;
            }

            KitService.KitGiveResponse response =
                    KitService.giveKit(player, targetPlayerRef, targetStore, targetRef, kitNameStr, true, true);

            // The sender's message uses the typed kit name, while the target's message uses the
            // response parameter.
            if (response.getResult() == KitService.KitGiveResult.SUCCESS) {
                // Success message for admin with player and kit name parameters
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.kit.success.other", 
                        Map.of("{player}", targetPlayerRef.getUsername(), "{kit}", kitNameStr));
                // Success message for target player with kit name parameter
                MessageUtils.sendTranslated(targetPlayerRef, response.getTranslationKey(), Map.of("{kit}", response.getParameter()));
            } else if (response.getParameter() != null) {
                // Failure message with parameter
                String paramKey = response.getResult() == KitService.KitGiveResult.KIT_NOT_FOUND ? "{kit}"
                        : response.getResult() == KitService.KitGiveResult.COOLDOWN_ACTIVE ? "{time}" : "{kit}";
                // The placeholder mapping matches the self-claim command: COOLDOWN_ACTIVE gives
                // {time}, anything else gives {kit}. Failure messages go only to the sender, and
                // the target is not told.
                MessageUtils.sendTranslated(context.sender(), response.getTranslationKey(), 
                        Map.of(paramKey, response.getParameter()));
            } else {
                // Failure message without parameter
                MessageUtils.sendTranslated(context.sender(), response.getTranslationKey());
            }
        });
    }
}
