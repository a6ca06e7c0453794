/*
 * Handles /tpa, by which a player asks to teleport to another online player. execute resolves the
 * named target, then stops early if the sender is dead, the name is unknown, the sender targets
 * themselves, either side ignores the other while ignore blocks TPA requests, or a cooldown is
 * active. Only after all these checks does it store the request in the shared TPAManager with
 * isTpaHere false and notify both players. Requests are keyed by target, so a new one replaces any
 * request already pending for that player.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa.commands;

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
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.PlayerStateUtils;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.common.utils.commands.ArgTypeOnlinePlayer;
import de.rennetia.essentialsplus.common.utils.player.PlayerNameResolver;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.ignore.IgnoreManager;
import de.rennetia.essentialsplus.features.player.afk.AFKManager;
import de.rennetia.essentialsplus.features.teleportation.tpa.TPAManager;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandTpa extends AbstractPlayerCommand {
    private final RequiredArg<String> targetPlayerArg;

    public CommandTpa() {
        super("tpa", "Request to teleport to another player");
        // The argument is parsed as a plain string, and the online-player type only supplies tab
        // suggestions, so execute has to resolve the name itself.
        this.targetPlayerArg = withRequiredArg("player", "The player to teleport to", ArgTypes.STRING).withSuggestionOverride(ArgTypeOnlinePlayer.INSTANCE);
        requirePermission("essentialsplus.tpa");
        addAliases("teleportask", "tpask", "etpa");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef player, @Nonnull World world) {
        // Check if player is dead
        if (PlayerStateUtils.isPlayerDead(store, ref)) {
            MessageUtils.sendTranslated(player, "essentialsplus.error.command_usage_while_dead");
            return;
        }
        var targetName = this.targetPlayerArg.get(context);
        // A null result means no online player matched the typed name.
        PlayerRef target = PlayerNameResolver.getPlayerByName(targetName);

        if (target == null) {
            MessageUtils.sendTranslated(player, "essentialsplus.error.player_name_not_found", Map.of("{player}", targetName));
            return;
        }

        if (target.getUuid().equals(player.getUuid())) {
            MessageUtils.sendTranslated(player, "essentialsplus.tpa.error.self_request");
            return;
        }

        // Check if the requester is ignoring the target
        if (IgnoreManager.isEnabled() && IgnoreManager.isBlockTpaRequestsEnabled() &&
                IgnoreManager.isIgnored(player.getUuid(), target.getUuid())) {
            // The sender is told they are ignoring the target, and nothing is stored.
            MessageUtils.sendTranslated(player, "essentialsplus.ignore.error.you_are_ignoring", Map.of("{player}", target.getUsername()));
            return;
        }

        // Check if target is ignoring the requester
        if (IgnoreManager.isEnabled() && IgnoreManager.isBlockTpaRequestsEnabled() &&
                IgnoreManager.isIgnored(target.getUuid(), player.getUuid())) {
            // Silent mode only decides whether the refusal is disclosed. In both branches the
            // return below stores no request and sends the target nothing, so a silently ignored
            // sender sees a fake "sent" message.
            boolean isSilent = IgnoreManager.isIgnoreSilent(target.getUuid(), player.getUuid());
            if (isSilent) {
                // Silent ignore: pretend request was sent
                MessageUtils.sendTranslated(player, "essentialsplus.tpa.request.sent", Map.of("{player}", target.getUsername()));
            } else {
                // Non-silent ignore: tell requester they cannot send TPA requests
                MessageUtils.sendTranslated(player, "essentialsplus.ignore.error.cannot_tpa", Map.of("{player}", target.getUsername()));
            }
            return;
        }

        // Check TPA cooldown
        if (CommandInterceptionManager.hasCooldown(player.getUuid(), "tpa")) {
            // The cooldown is checked only after the ignore checks, so an ignored sender is
            // refused without ever consulting it. This method only reads the cooldown and never
            // sets one.
            long remaining = CommandInterceptionManager.getRemainingCooldown(player.getUuid(), "tpa");
            String remainingTime = TimeUtil.formatTime(remaining);
            MessageUtils.sendTranslated(player, "essentialsplus.commandinterception.cooldown.teleport",
                java.util.Map.of("{time}", remainingTime));
            return;
        }

        // Warn if target is AFK
        if (AFKManager.getInstance().isAFK(target)) {
            // This is only a warning, and the request is still sent to an AFK target.
            MessageUtils.sendTranslated(player, "essentialsplus.afk.warning.player_afk",
                java.util.Map.of("{player}", target.getUsername()));
        }

        TPAManager tpaManager = EssentialsPlus.getTpaManager();
        // The false flag marks a plain tpa, where the sender goes to the target. It overwrites any
        // request already pending for this target, including one from a different sender.
        tpaManager.addRequest(player.getUuid(), target.getUuid(), false);

        MessageUtils.sendTranslated(player, "essentialsplus.tpa.request.sent", Map.of("{player}", target.getUsername()));
        MessageUtils.sendTranslated(target, "essentialsplus.tpa.request.received", Map.of("{player}", player.getUsername()));
        // The action hint is a separate translated line with no placeholders, sent after the line
        // that names the sender.
        MessageUtils.sendTranslated(target, "essentialsplus.tpa.request.received.actions");
    }
}
