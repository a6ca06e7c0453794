/*
 * Toggles the sender's own AFK flag in the shared AFKManager singleton. It reads the current
 * state, stores its negation and then tells the sender the new state. The toggle and message run
 * inside CommandInterceptionManager.executeWithInterception, so the interception layer decides
 * whether they run. Targeting another player is handled by the CommandAfkOther usage variant
 * registered in the constructor.
 */
package de.rennetia.essentialsplus.features.player.afk.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.player.afk.commands.variants.CommandAfkOther;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandAfk extends AbstractPlayerCommand {

    public CommandAfk() {
        super("afk", "Toggle AFK status");
        // This permission gates only the self form; CommandAfkOther checks its own
        // essentialsplus.afk.other permission.
        this.requirePermission("essentialsplus.afk.self");
        addAliases("eafk");
        this.addUsageVariant(new CommandAfkOther());
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef playerRef, @NonNullDecl World world) {

        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            AFKManager afkManager = AFKManager.getInstance();
            // The message is chosen from the state read before the toggle: isAFK false becomes
            // true and sends now_afk, while true becomes false and sends no_longer_afk.
            boolean isAFK = afkManager.isAFK(playerRef);

            afkManager.setAFK(playerRef, !isAFK);

            if (!isAFK) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.afk.self.now_afk");
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.afk.self.no_longer_afk");
            }
        });
    }
}
