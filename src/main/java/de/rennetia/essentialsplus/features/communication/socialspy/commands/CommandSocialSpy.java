package de.rennetia.essentialsplus.features.communication.socialspy.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.socialspy.SocialSpyManager;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to toggle social spy mode for the executing player.
 * <p>
 * Players with social spy enabled will see all private messages between players
 * that they are not directly involved in. This is useful for moderation purposes.
 * </p>
 * <p>
 * Aliases: /socialspy, /sspy, /esocialspy
 * </p>
 * <p>
 * Requires permission: {@code essentialsplus.socialspy.self}
 * </p>
 * <p>
 * Players with {@code essentialsplus.socialspy.bypass} will never have their
 * private messages broadcast via social spy.
 * </p>
 *
 * @see de.rennetia.essentialsplus.features.communication.socialspy.SocialSpyManager
 */
public class CommandSocialSpy extends AbstractPlayerCommand {

    /**
     * Creates a new social spy toggle command.
     */
    public CommandSocialSpy() {
        super("socialspy", "Toggle viewing private messages between players");
        addAliases("sspy", "esocialspy");
        requirePermission("essentialsplus.socialspy.self");
    }

    /**
     * Executes the social spy toggle.
     * <p>
     * Toggles the player's social spy mode and displays the new state
     * in their chat.
     * </p>
     *
     * @param context The command context
     * @param store The entity store
     * @param ref The entity reference
     * @param playerRef The player executing the command
     * @param world The world the player is in
     */
    @Override
    @NonNullDecl
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SocialSpyManager socialSpyManager = EssentialsPlus.getSocialSpyManager();

        boolean enabled = socialSpyManager.toggleSocialSpy(playerRef.getUuid());

        if (enabled) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.socialspy.enabled");
        } else {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.socialspy.disabled");
        }
    }
}
