/*
 * Gives a named kit to every player in every world the universe holds. It is registered as the
 * subcommand "all" and needs the essentialsplus.kit.all permission. The work is handed to the
 * interception manager as a callback. Inside it, a task is queued on each world's own executor;
 * the task reads that world's entity store and calls the kit service for each player whose entity
 * reference is still valid. Each player who gets the kit receives a personal message, and the
 * sender receives one summary message.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.KitService;
import de.rennetia.essentialsplus.features.server.kits.kit.commands.ArgTypeKitName;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Command to give a kit to all online players.
 */
public class KitAllCommand extends CommandBase {

    @Nonnull
    private final RequiredArg<String> kitName;

    public KitAllCommand() {
        super("all", "Give a kit to all online players.");
        // The kit name is parsed by ArgTypeKitName and read back from the context when the command
        // runs.
        this.kitName = withRequiredArg("name", "The name of the kit", ArgTypeKitName.INSTANCE);
        this.requirePermission("essentialsplus.kit.all");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String kitNameStr = kitName.get(context);

        // The interception label is "kit " followed by this command's own name, so it reads "kit
        // all".
        CommandInterceptionManager.executeWithInterception(context, "kit " + getName(), () -> {
            // Iterate through all worlds and all players
            for (World targetWorld : Universe.get().getWorlds().values()) {
                // The store is fetched and the players are walked inside the world task, so
                // components are only read on that world's executor.
                targetWorld.execute(() -> {
                    Store<EntityStore> store = targetWorld.getEntityStore().getStore();

                    for (PlayerRef playerRef : targetWorld.getPlayerRefs()) {
                        Ref<EntityStore> ref = playerRef.getReference();
                        // A player whose reference is null or no longer valid is skipped and gets
                        // no message.
                        if (ref != null && ref.isValid()) {
                            Player player = store.getComponent(ref, Player.getComponentType());
                            if (player != null) {
                                KitService.KitGiveResponse response = KitService.giveKit(player, playerRef, store, ref, kitNameStr, true, true);

                                // Notify player
                                if (response.getResult() == KitService.KitGiveResult.SUCCESS) {
                                    MessageUtils.sendTranslated(playerRef, "essentialsplus.kit.success", Map.of("{kit}", kitNameStr));
                                }
                            }
                        }
                    }
                });
            }

            // This summary does not depend on how many players actually received the kit, and it
            // is still sent when zero players did.
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.kit.success.all", Map.of("{kit}", kitNameStr));
        });
    }
}
