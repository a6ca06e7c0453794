// Stand-in for the Hytale server's own /gamemode command (no counterpart in the API the plug-in calls):
// `/gamemode <mode> [player]` sets the game mode (Adventure, Creative) of the sender or of the named online player on its
// Player component, where the plug-in reads it. Needs the node hytale.command.gamemode (ops have it).
package standin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class GameModeCommand extends CommandBase {

    private final RequiredArg<String> mode = withRequiredArg("mode", "Adventure or Creative", ArgTypes.STRING);

    public GameModeCommand() {
        super("gamemode", "Sets the game mode of a player");
        requirePermission("hytale.command.gamemode");
        setAllowsExtraArguments(true); // [player]
    }

    @Override
    protected void executeSync(CommandContext context) {
        GameMode gameMode = null;
        for (GameMode value : GameMode.values()) {
            if (value.name().equalsIgnoreCase(mode.get(context))) {
                gameMode = value;
            }
        }
        String[] words = context.getInputString().trim().split("\\s+");
        PlayerRef target = words.length > 2 ? Universe.get().getPlayer(PlayerRef.uuidOf(words[2]))
                : context.sender() instanceof PlayerRef sender ? sender : null;
        if (gameMode == null || target == null) {
            context.sender().sendMessage(Message.raw(gameMode == null ? "Unknown game mode: " + mode.get(context)
                    : words.length > 2 ? "Player " + words[2] + " is not online." : "Usage: /gamemode <mode> <player>"));
            return;
        }
        GameMode chosen = gameMode;
        World world = Universe.get().getWorld(target.getWorldUuid());
        world.execute(() -> {
            Ref<EntityStore> ref = target.getReference();
            ref.getStore().getComponent(ref, Player.getComponentType()).setGameMode(chosen);
            context.sender().sendMessage(Message.raw("Game mode of " + target.getUsername() + " set to " + chosen + "."));
        });
    }
}
