package de.rennetia.essentialsplus.features.server.motd.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.core.languages.PlaceholderResolver;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandMotd extends AbstractPlayerCommand {

    public CommandMotd() {
        super("motd", "Display the message of the day");
        addAliases("emotd");
        requirePermission("essentialsplus.motd");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef pRef, @NonNullDecl World world) {
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            if (!sendMotd(pRef)) {
                MessageUtils.sendTranslated(pRef, "essentialsplus.motd.disabled");
            }
        });
    }

    /**
     * Sends the configured MOTD to a player, one line per configured message,
     * with placeholders resolved for that player (the same message the player gets on join).
     *
     * @return false if the MOTD is disabled or has no lines
     */
    public static boolean sendMotd(@Nonnull PlayerRef playerRef) {
        ConfigManager.MotdConfig motdConfig = EssentialsPlus.getConfigManager().getMotd();
        if (!motdConfig.isEnabled() || motdConfig.getMessages().isEmpty()) {
            return false;
        }

        List<Message> lineMessages = new ArrayList<>();
        for (int i = 0; i < motdConfig.getMessages().size(); i++) {
            String line = motdConfig.getMessages().get(i);
            line = PlaceholderResolver.resolve(line, playerRef, null);
            lineMessages.add(ColoredTextParser.parseToMessage(line));
            if (i < motdConfig.getMessages().size() - 1) {
                lineMessages.add(Message.raw("\n"));
            }
        }
        playerRef.sendMessage(Message.join(lineMessages.toArray(new Message[0])));
        return true;
    }
}
