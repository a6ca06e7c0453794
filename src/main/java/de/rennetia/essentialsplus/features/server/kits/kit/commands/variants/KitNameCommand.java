/*
 * Lets a player claim a kit for themselves and needs the essentialsplus.kit.self permission. The
 * player-command base supplies the caller's store, entity reference and world. With no kit name,
 * it opens the kit list page instead. Otherwise it asks the kit service to give the kit and turns
 * the response into a translated message, choosing the placeholder name from the result code.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;
import de.rennetia.essentialsplus.features.server.kits.kit.commands.ArgTypeKitName;
import de.rennetia.essentialsplus.features.server.kits.kit.ui.KitListGui;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to claim a kit.
 */
public class KitNameCommand extends AbstractPlayerCommand {

    @Nonnull
    private final RequiredArg<String> kitName;

    public KitNameCommand() {
        super("Teleport to a warp");
        this.kitName = withRequiredArg("name", "The name of the kit.", ArgTypeKitName.INSTANCE);
        this.requirePermission("essentialsplus.kit.self");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        String kitNameStr = kitName.get(context);

        // A null or empty name opens the KitListGui page for this player, and no kit is given.
        if (kitNameStr == null || kitNameStr.isEmpty()) {
            KitListGui kitListGui = new KitListGui(playerRef);
            player.getPageManager().openCustomPage(ref, store, kitListGui);
        } else {
            // This call uses the shorter giveKit overload, without the two extra true flags that
            // the "all" and "other" commands pass.
            KitService.KitGiveResponse response =
                    KitService.giveKit(player, playerRef, store, ref, kitNameStr);

            // On success, {kit} is filled from the response parameter, not from the typed name.
            if (response.getResult() == KitService.KitGiveResult.SUCCESS) {
                // Success message with kit name parameter
                MessageUtils.sendTranslated(playerRef, response.getTranslationKey(), Map.of("{kit}", response.getParameter()));
            } else if (response.getParameter() != null) {
                // Failure message with parameter
                String paramKey = response.getResult() == KitService.KitGiveResult.KIT_NOT_FOUND ? "{kit}"
                        : response.getResult() == KitService.KitGiveResult.COOLDOWN_ACTIVE ? "{time}" : "{kit}";
                // Only COOLDOWN_ACTIVE maps to {time}; KIT_NOT_FOUND and every other result use
                // {kit}. For example, a cooldown response whose parameter is a formatted remaining
                // time is sent with {time} set to that text.
                MessageUtils.sendTranslated(playerRef, response.getTranslationKey(), Map.of(paramKey, response.getParameter()));
            } else {
                // Failure message without parameter
                MessageUtils.sendTranslated(playerRef, response.getTranslationKey());
            }
        }
    }
}
