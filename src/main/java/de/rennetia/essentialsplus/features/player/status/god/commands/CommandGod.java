package de.rennetia.essentialsplus.features.player.status.god.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.status.god.GodStatusManager;
import de.rennetia.essentialsplus.features.player.status.god.commands.variants.GodOtherCommand;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to toggle god mode (invincibility).
 * 
 * <p>Usage: /god</p>
 * <p>Aliases: /godmode, /egod</p>
 * <p>Permissions: essentialsplus.god.self / essentialsplus.god.other</p>
 * <p>Note: Affects only the command sender</p>
 * <p>For affecting another player use /god &lt;player&gt;</p>
 */
public class CommandGod extends AbstractPlayerCommand {

    public CommandGod() {
        super("god", "Toggle god mode (invincibility).");
        this.addAliases("godmode", "egod");
        this.requirePermission("essentialsplus.god.self");
        this.addUsageVariant(new GodOtherCommand());
    }

    /**
     * Executes the command to toggle god mode.
     * 
     * @param context Command context
     * @param store Entity store
     * @param ref Player entity reference
     * @param playerRef Player reference
     * @param world World the command is executed in
     */
    @Override
    @NonNullDecl
    protected void execute(
        @Nonnull CommandContext context,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // Check if player already has god mode
            Invulnerable invulnerable = store.getComponent(ref, Invulnerable.getComponentType());
            boolean currentlyInvulnerable = (invulnerable != null);

            GodStatusManager godStatusManager = GodStatusManager.getInstance();

            if (currentlyInvulnerable) {
                // God mode is enabled - disable it
                store.tryRemoveComponent(ref, Invulnerable.getComponentType());
                godStatusManager.setGod(playerRef, false);
                MessageUtils.sendTranslated(playerRef, "essentialsplus.god.disabled");
            } else {
                // God mode is disabled - enable it
                store.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
                godStatusManager.setGod(playerRef, true);
                MessageUtils.sendTranslated(playerRef, "essentialsplus.god.enabled");
            }
        });
    }
}
