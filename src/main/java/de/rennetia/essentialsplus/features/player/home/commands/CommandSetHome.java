/*
 * Saves the player's current position, head rotation and world as a new named home, or as
 * "default" when no argument is typed. The dead-player, duplicate-name and home-limit checks and
 * the component lookups run immediately. Building and storing the Home happen in a callback passed
 * to CommandInterceptionManager, which may ask for confirmation first. The limit check applies
 * only when the homes config enables limits, and getMaxHomes turns permissions into a count.
 */
package de.rennetia.essentialsplus.features.player.home.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.PermissionUtil;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.Home;
import de.rennetia.essentialsplus.features.player.home.HomesManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class CommandSetHome extends AbstractPlayerCommand {
    private final RequiredArg<String> homeName;

    public CommandSetHome() {
        super("sethome", "Set a home at your current location");
        // Plain string argument with no home-name suggestions, since the name given here is meant
        // to be new.
        this.homeName = this.withRequiredArg("name", "The name of the home", ArgTypes.STRING);
        this.requirePermission("essentialsplus.sethome");
        this.addAliases("ecreatehome", "esethome");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.command_usage_while_dead");
            return;
        }

        HomesManager homesManager = EssentialsPlus.getHomesManager();
        String name = homeName.get(context);

        // Check if user typed "sethome" with no args at all (use default home)
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        // Input of just "/sethome" strips to an empty string, so the home is named "default"
        // whatever the argument parser returned.
        if (rawArgs.isEmpty()) {
            name = "default";
        }

        // The duplicate check comes before the limit check, so a player at the limit who reuses a
        // name gets the already-exists message.
        if (homesManager.homeExists(playerRef.getUuid(), name)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.sethome.error.already_exists", Map.of("{home}", name));
            return;
        }

        if(EssentialsPlus.getConfigManager().getHomes().isLimitsEnabled()) {
            int currentHomes = homesManager.getHomesByPlayer(playerRef.getUuid()).size();
            int maxHomes = getMaxHomes(playerRef);
            // With a limit of 3 and three saved homes, 3 >= 3 blocks the command; a limit of -1
            // means unlimited and skips the comparison.
            if (maxHomes != -1 && currentHomes >= maxHomes) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.sethome.error.limit_reached", Map.of("{limit}", String.valueOf(maxHomes)));
                return;
            }
        }

        // Get player transform and head rotation
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // The components are fetched here so that missing data is reported at once, but the
        // position and rotation are read from them only when the callback runs.
        if (transform == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        HeadRotation headRotationComponent = store.getComponent(ref, HeadRotation.getComponentType());
        if (headRotationComponent == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_data_not_found");
            return;
        }

        // Needed for capture by the lambda, because name may have been reassigned to "default".
        final String finalName = name;

        // Execute home creation through interception system (allows confirmation if enabled)
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            // Create and save home
            Home home = new Home(
                    playerRef.getUuid(),
                    finalName,
                    new Vector3d(transform.getPosition()),
                    new Rotation3f(headRotationComponent.getRotation()),
                    playerRef.getWorldUuid()
            );
            // The five-argument constructor leaves order at 0 and the server identifier unset, so
            // the identifier configured in the network settings is filled in here before saving.
            home.setServerUuid(EssentialsPlus.getConfigManager().getServerNetworkSettings().getServerUuid());

            // Persists through HomesManager using the plugin data directory; the success message
            // is sent only after this call returns.
            homesManager.addHome(home, EssentialsPlus.getPlugin().getDataDirectory().toFile());
            MessageUtils.sendTranslated(playerRef, "essentialsplus.sethome.success", Map.of("{home}", finalName));
        });
    }

    // Returns -1 for no limit; without any limit permission a player gets one home
    private int getMaxHomes(PlayerRef playerRef) {
        // The infinite-limit permission takes precedence over any numeric limit permission.
        if (PermissionsModule.get().hasPermission(playerRef.getUuid(), "essentialsplus.sethome.limit.infinite")) {
            return -1;
        }

        // Takes the largest numeric limit granted under this permission prefix; a result of -1 is
        // treated below as having no numeric limit permission.
        int maxLimit = PermissionUtil.getHighestIntPermission(playerRef, "essentialsplus.sethome.limit");

        // Example: with no limit permissions, -1 here becomes a maximum of 1, so a player who
        // already has one home is blocked; a result of 5 is returned unchanged.
        return maxLimit == -1 ? 1 : maxLimit;
    }
}
