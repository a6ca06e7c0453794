/*
 * Registers a player command named "discord", with one alias and a permission, that sends the
 * caller a translated message containing the Discord link from the plugin configuration. The link
 * is substituted into the message through a placeholder map. All work runs inside a callback
 * handed to the interception manager under this command's name.
 */
package de.rennetia.essentialsplus.features.server.discord.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandDiscord extends AbstractPlayerCommand {

    public CommandDiscord() {
        super("discord", "Display the Discord server link");
        addAliases("ediscord");
        requirePermission("essentialsplus.discord");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef pRef, @NonNullDecl World world) {
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            // The config section is fetched on every execution rather than stored when the command
            // is built.
            ConfigManager.DiscordConfig discordConfig = EssentialsPlus.getConfigManager().getDiscord();
            String link = discordConfig.getLink();

            // Map.of throws NullPointerException on a null value, so a null link fails here and no
            // message is sent.
            Map<String, String> placeholders = Map.of(
                    "{link}", link
            );
            // The placeholder key is the full token including braces, and the map is passed along
            // with the message key.
            MessageUtils.sendTranslated(pRef, "essentialsplus.discord.message", placeholders);
        });
    }
}
