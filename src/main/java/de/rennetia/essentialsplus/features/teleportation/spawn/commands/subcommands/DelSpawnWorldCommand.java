/*
 * Handles the 'world' subcommand that deletes a world-specific spawn. The typed name is matched
 * against the loaded worlds without regard to case. An unknown name is reported at once; otherwise
 * the spawn keyed by that world's config UUID is removed and saved inside the intercepted
 * callback.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class DelSpawnWorldCommand extends CommandBase {

    private final RequiredArg<String> worldNameArg = this.withRequiredArg("name", "The world name.", ArgTypes.STRING);

    public DelSpawnWorldCommand() {
        super("world", "Delete a world-specific spawn.");

        // Suggests loaded world names that start with the typed text, ignoring case on both sides,
        // so typing 'ne' offers a world named 'Nether'.
        this.worldNameArg.suggest((sender, text, count, result) -> Universe.get().getWorlds().keySet()
            .stream()
            .filter(n -> n.toLowerCase().startsWith(text.toLowerCase()))
            .forEach(result::suggest));

        this.requirePermission("essentialsplus.delspawn");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String worldName = this.worldNameArg.get(context);
        // Linear search over the loaded worlds; the first case-insensitive match wins, so 'NETHER'
        // finds a world named 'nether'.
        World targetWorld = Universe.get().getWorlds().values().stream()
            .filter(w -> w.getName().equalsIgnoreCase(worldName))
            .findFirst()
            .orElse(null);

        if (targetWorld == null) {
            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.spawn.error.world_not_found",
                Map.of("{world}", worldName)
            );
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "delspawn", () -> {
            // The spawn is looked up by the world's config UUID, not by its name. Replies from
            // here on show the world's own name, while the not-found reply above echoes the typed
            // text.
            boolean removed = EssentialsPlus.getSpawnsManager().removeSpawnAndSave(targetWorld.getWorldConfig().getUuid());
            if (!removed) {
                MessageUtils.sendTranslated(
                    context.sender(),
                    "essentialsplus.delspawn.error.world_not_set",
                    Map.of("{world}", targetWorld.getName())
                );
                return;
            }

            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.delspawn.success.world",
                Map.of("{world}", targetWorld.getName())
            );
        });
    }
}
