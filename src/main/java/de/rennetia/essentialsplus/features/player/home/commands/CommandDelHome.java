/*
 * Deletes one of the calling player's homes by name, falling back to the name "default" when no
 * argument is typed. The existence check runs immediately. The removal and the success message run
 * inside a callback handed to CommandInterceptionManager, which may ask for confirmation first.
 */
package de.rennetia.essentialsplus.features.player.home.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.home.HomesManager;

import java.util.Map;

import javax.annotation.Nonnull;

public class CommandDelHome extends AbstractPlayerCommand {
    private final RequiredArg<String> homeName;

    public CommandDelHome() {
        super("delhome", "Delete a home");
        // Uses the home-name argument type so that tab completion lists the player's existing
        // homes.
        this.homeName = this.withRequiredArg("name", "The name of the home",
                de.rennetia.essentialsplus.features.player.home.commands.ArgTypePlayerHomeName.INSTANCE);
        this.requirePermission("essentialsplus.delhome");
        this.addAliases("remhome", "rmhome", "edelhome");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        HomesManager homesManager = EssentialsPlus.getHomesManager();
        String name = homeName.get(context);

        // Check if user typed "delhome" with no args at all (use default home)
        String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();
        // When only the command word was entered, for example "/delhome", stripping the command
        // name leaves an empty string, and the default home is targeted instead of the parsed
        // argument.
        if (rawArgs.isEmpty()) {
            name = "default";
        }

        // Checked before interception so that a missing home is reported at once instead of after
        // a confirmation step.
        if (!homesManager.homeExists(playerRef.getUuid(), name)) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.delhome.error.not_found", Map.of("{home}", name));
            return;
        }

        // The lambda below needs an effectively final variable, and name may have been reassigned
        // above.
        final String finalName = name;

        // Execute delete through interception system (allows confirmation if enabled)
        CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
            // The data directory is passed so the manager can persist the change; the success
            // message is sent only after this call returns.
            homesManager.removeHome(playerRef.getUuid(), finalName, EssentialsPlus.getPlugin().getDataDirectory().toFile());
            MessageUtils.sendTranslated(playerRef, "essentialsplus.delhome.success", Map.of("{home}", finalName));
        });
    }
}
