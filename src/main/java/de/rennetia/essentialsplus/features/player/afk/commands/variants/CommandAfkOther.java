/*
 * Toggles another player's AFK flag, as the one-argument usage variant of the afk command. The
 * typed name is resolved to an online PlayerRef through PlayerNameResolver. The flag is flipped in
 * the shared AFKManager in the same read-then-negate way as the self command. The sender is told
 * the result only when the AFK config has broadcasting turned off.
 */
package de.rennetia.essentialsplus.features.player.afk.commands.variants;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;

import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandAfkOther extends AbstractPlayerCommand {

    /**
     * The argument is parsed as a plain string, so any text is accepted. Online player names are
     * only offered as suggestions, and whether a player exists is checked later in execute.
     */
    private final RequiredArg<String> targetPlayerArg = withRequiredArg("player", "The player to toggle AFK for", ArgTypes.STRING)
        .withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);

    public CommandAfkOther() {
        // The variant takes no command name of its own; CommandAfk registers it through
        // addUsageVariant.
        super("Toggle another player's AFK status");
        requirePermission("essentialsplus.afk.other");
    }


    @Override
    protected void execute(@NonNullDecl CommandContext commandContext, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef playerRef, @NonNullDecl World world) {
        String targetName = targetPlayerArg.get(commandContext);
        PlayerRef target = PlayerNameResolver.getPlayerByName(targetName);
        // For an unknown or offline name the sender gets an error with {player} filled from the
        // typed text, and no AFK state is changed.
        if (target == null) {
            MessageUtils.sendTranslated(playerRef, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        AFKManager afkManager = AFKManager.getInstance();
        // The state is read before writing, so the feedback branches below describe the new state:
        // false before means the target was just set AFK.
        boolean isAFK = afkManager.isAFK(target);
        afkManager.setAFK(target, !isAFK);

        if (!EssentialsPlus.getConfigManager().getAfkConfig().isBroadcast()) { // Direct feedback to the sender only when broadcasting is disabled.
            if (!isAFK) {
                // The placeholder uses the resolved player's username rather than the typed
                // argument.
                MessageUtils.sendTranslated(playerRef, "essentialsplus.afk.other.set_afk", Map.of("{player}", target.getUsername()));
            } else {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.afk.other.removed_afk", Map.of("{player}", target.getUsername()));
            }
        }
    }
}
