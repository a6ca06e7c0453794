/*
 * Registers a player command named "vanish", with two aliases, a self permission and a second
 * usage form attached from its own command object. On each run it flips the calling player's
 * vanish state through the shared VanishManager instance and tells that player the new state with
 * a translated message. The work is handed to the interception manager as a callback under this
 * command's name.
 */
package de.rennetia.essentialsplus.features.player.status.vanish.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.vanish.VanishManager;
import de.rennetia.essentialsplus.features.player.status.vanish.commands.variants.VanishOtherCommand;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandVanish extends AbstractPlayerCommand {

    public CommandVanish() {
        super("vanish", "Toggle vanish mode.");
        addAliases("evanish", "v");
        requirePermission("essentialsplus.vanish.self");
        addUsageVariant(new VanishOtherCommand());
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef playerRef, @NonNullDecl World world) {
        // The toggle and message only happen when the interception manager invokes this callback.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            VanishManager vanishManager = VanishManager.getInstance();
            // The returned flag is the state after toggling: true selects the enabled message,
            // false the disabled one.
            boolean nowVanished = vanishManager.toggleVanish(playerRef);

            if (nowVanished) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.vanish.enabled");
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.vanish.disabled");
            }
        });
    }
}
