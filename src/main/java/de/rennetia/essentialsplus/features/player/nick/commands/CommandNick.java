/*
 * Handles the player's own nickname command. The body runs through the command interception
 * manager and returns early when nicknames are disabled in config. If the nickname has color tags
 * and the player lacks the color permission, the tags are stripped and the player is told.
 * NickManager then validates and stores the nickname for the player's UUID. The player gets either
 * a success message with the configured prefix and suffix, or the failure reason. The constructor
 * also registers a variant that targets another player and a reset subcommand.
 */
package de.rennetia.essentialsplus.features.player.nick.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;
import de.rennetia.essentialsplus.features.player.nick.commands.subcommands.NickResetCommand;
import de.rennetia.essentialsplus.features.player.nick.commands.variants.NickOtherCommand;

import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * /nick <nickname> - Set a nickname
 * Supports color tags (stripped without the color permission).
 *
 * Subcommands:
 * /nick reset - Reset a nickname
 */
public class CommandNick extends AbstractPlayerCommand {

    /**
     * The nickname is read as a single string argument and may include color tags.
     */
    private final RequiredArg<String> nicknameArg = withRequiredArg(
            "nickname",
            "The nickname to set (supports color codes)",
            ArgTypes.STRING
    );

    public CommandNick() {
        super("nick", "Set your display name");
        addAliases("nickname", "enick");

        // This permission covers setting one's own nickname.
        requirePermission("essentialsplus.nick.self");

        // /nick <nickname> - set own nickname
        // /nick <player> <nickname> - set another player's nickname
        addUsageVariant(new NickOtherCommand());

        //  Subcommands
        addSubCommand(new NickResetCommand());
    }

    @NonNullDecl
    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The whole body runs inside the interceptor, keyed by the command name, so interception
        // happens before the config check.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            ConfigManager.NicknameConfig config = EssentialsPlus.getConfigManager().getNickname();

            // When nicknames are disabled, the command ends before the argument is read or
            // anything is stored.
            if (!config.isEnabled()) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.nick.disabled");
                return;
            }

            String nickname = nicknameArg.get(context);

            // Check for color permission
            if (containsColorCodes(nickname)) {
                // Color is kept only when the permission lookup yields true.
                boolean hasColorPerm = PermissionsModule.get().hasPermission(playerRef.getUuid(),
                        "essentialsplus.nick.color") == Boolean.TRUE;

                if (!hasColorPerm) {
                    // Strip colors
                    nickname = ColoredTextParser.stripTags(nickname);
                    MessageUtils.sendTranslated(playerRef, "essentialsplus.nick.no_color_permission");
                }
            }

            NickManager nickManager = NickManager.getInstance();
            // The UUID ties the nickname to the player, and the returned result decides which
            // message is sent.
            NickManager.NicknameValidationResult result = nickManager.setNickname(playerRef.getUuid(), nickname);

            if (result.isValid()) {
                // The prefix and suffix are only shown in the message. For example, prefix "~",
                // nickname "Bob" and an empty suffix display "~Bob".
                String displayNick = config.getPrefix() + nickname + config.getSuffix();
                MessageUtils.sendTranslated(playerRef, "essentialsplus.nick.success",
                        Map.of("{nickname}", displayNick));
            } else {
                // A missing reason falls back to a fixed text, so the message placeholder is
                // always filled.
                String reason = result.getReason() != null ? result.getReason() : "Unknown error";
                MessageUtils.sendTranslated(playerRef, "essentialsplus.nick.failed",
                        Map.of("{reason}", reason));
            }
        });
    }

    private boolean containsColorCodes(String text) {
        // A string counts as tagged only if it contains both '<' and '>', in any order. For
        // example, "<red>Bob" is tagged, "a<b" is not, and null gives false.
        return text != null && (text.contains("<") && text.contains(">"));
    }
}
