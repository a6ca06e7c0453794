/*
 * The "all" subcommand of heal. It heals every player in every world the Universe reports. It
 * accepts only player senders with a valid entity ref. Inside the interception wrapper, each world
 * gets a task through World.execute that reads that world's entity store and maximizes health for
 * each player it can reach. Each healed player gets a message. The sender gets a single summary
 * message.
 */
package de.rennetia.essentialsplus.features.player.heal.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class HealAllCommand extends CommandBase {

    public HealAllCommand() {
        super("all", "Heal all players in your current world.");
        this.requirePermission("essentialsplus.heal.all");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {

        // A sender that is not a player, such as the console, is stopped here with a message
        // filled with its own username.
        if (!context.isPlayer()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_name_not_found", Map.of("{player}", context.sender().getUsername()));
            return;
        }

        Ref<EntityStore> senderRef = context.senderAsPlayerRef();
        // A player sender without a live entity ref is also rejected before any world is touched.
        if (senderRef == null || !senderRef.isValid()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.error.player_data_not_found");
            return;
        }

        // The interception key combines the parent name with this subcommand's name, for example
        // "heal all".
        CommandInterceptionManager.executeWithInterception(context, "heal " + getName(), () -> {
            for (World targetWorld : Universe.get().getWorlds().values()) {
                // Each world's store is read inside that world's own execute task, so one world's
                // entities are never accessed from another world's task.
                targetWorld.execute(() -> {
                    Store<EntityStore> store = targetWorld.getEntityStore().getStore();
                    for (PlayerRef playerRef : targetWorld.getPlayerRefs()) {
                        Ref<EntityStore> ref = playerRef.getReference();
                        // Players whose ref is missing or invalid are skipped silently, without an
                        // error to anyone.
                        if (ref == null || !ref.isValid()) {
                            continue;
                        }

                        EntityStatMap esm = store.getComponent(ref, EntityStatMap.getComponentType());
                        // Entities without a stat map are skipped as well, so the summary does not
                        // mean every listed player was healed.
                        if (esm == null) {
                            continue;
                        }
                        esm.maximizeStatValue(DefaultEntityStatTypes.getHealth());
                        MessageUtils.sendTranslated(playerRef, "essentialsplus.heal.success");
                    }
                });
            }

            // Sender feedback
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.heal.success.all");
        });
    }
}
