/*
 * Prints every configured spawn to the sender: the main spawn, the first-join spawn, each
 * per-world spawn and each group spawn. Each kind has its own "none" message when empty. There is
 * no player check, so any sender with the permission can run it. Every entry is built from a
 * shared placeholder map holding the world name and integer coordinates. World names come from the
 * Universe by UUID, with a fallback when the world cannot be resolved.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.Spawn;
import de.rennetia.essentialsplus.features.teleportation.spawn.SpawnsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SpawnListCommand extends CommandBase {

    public SpawnListCommand() {
        super("list", "Show all configured spawn targets.");
        this.requirePermission("essentialsplus.spawn.list");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // The manager is read afresh on every run, so the output reflects the spawns at the moment
        // the command is used.
        SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();

        MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.header");

        Spawn mainSpawn = spawnsManager.getMainSpawn();
        if (mainSpawn != null) {
            MessageUtils.sendTranslated(
                    context.sender(),
                    "essentialsplus.spawn.list.main",
                    coordPlaceholders(mainSpawn, resolveWorldName(mainSpawn.getWorld()))
            );
        } else {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.main.none");
        }

        Spawn firstJoinSpawn = spawnsManager.getFirstJoinSpawn();
        if (firstJoinSpawn != null) {
            MessageUtils.sendTranslated(
                    context.sender(),
                    "essentialsplus.spawn.list.firstjoin",
                    coordPlaceholders(firstJoinSpawn, resolveWorldName(firstJoinSpawn.getWorld()))
            );
        } else {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.firstjoin.none");
        }

        if (spawnsManager.getWorldSpawns().isEmpty()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.world.none");
        } else {
            // For world spawns, the name comes from the map key, not from the spawn's own world
            // field.
            for (Map.Entry<UUID, Spawn> entry : spawnsManager.getWorldSpawns().entrySet()) {
                MessageUtils.sendTranslated(
                        context.sender(),
                        "essentialsplus.spawn.list.world.entry",
                        coordPlaceholders(entry.getValue(), resolveWorldName(entry.getKey()))
                );
            }
        }

        if (spawnsManager.getGroupSpawns().isEmpty()) {
            MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.group.none");
        } else {
            for (Map.Entry<String, Spawn> entry : spawnsManager.getGroupSpawns().entrySet()) {
                // The group spawn's own world is used for the name, and the mutable map returned
                // by coordPlaceholders lets the group name be added as an extra placeholder.
                var placeholders = coordPlaceholders(entry.getValue(), resolveWorldName(entry.getValue().getWorld()));
                placeholders.put("{group}", entry.getKey());
                MessageUtils.sendTranslated(context.sender(), "essentialsplus.spawn.list.group.entry", placeholders);
            }
        }
    }

    @Nonnull
    private HashMap<String, String> coordPlaceholders(@Nonnull Spawn spawn, @Nonnull String worldName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("{world}", worldName);
        map.put("{x}", formatCoord(spawn.getPosition().x));
        map.put("{y}", formatCoord(spawn.getPosition().y));
        map.put("{z}", formatCoord(spawn.getPosition().z));
        return map;
    }

    @Nonnull
    private String formatCoord(double value) {
        // The cast to int truncates toward zero and does not round. For example, 12.7 prints as
        // "12" and -12.7 prints as "-12".
        return String.valueOf((int) value);
    }

    @Nonnull
    private String resolveWorldName(@Nullable UUID worldUuid) {
        // A spawn with no world UUID is shown as "unknown".
        if (worldUuid == null) {
            return "unknown";
        }

        World world = Universe.get().getWorld(worldUuid);
        // If the UUID matches no world in the Universe, the raw UUID string is shown instead of a
        // name.
        if (world == null) {
            return worldUuid.toString();
        }

        return world.getName();
    }
}
