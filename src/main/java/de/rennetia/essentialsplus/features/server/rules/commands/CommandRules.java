package de.rennetia.essentialsplus.features.server.rules.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandRules extends AbstractPlayerCommand {

    public CommandRules() {
        super("rules", "Display the server rules");
        addAliases("erules");
        requirePermission("essentialsplus.rules");
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store, @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef pRef, @NonNullDecl World world) {
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            List<String> rules = EssentialsPlus.getRulesManager().getRules();
            if (rules.isEmpty()) {
                MessageUtils.sendTranslated(pRef, "essentialsplus.rules.empty");
                return;
            }

            MessageUtils.sendTranslated(pRef, "essentialsplus.rules.header");
            for (int i = 0; i < rules.size(); i++) {
                MessageUtils.sendTranslatedWithoutTag(pRef, "essentialsplus.rules.entry", Map.of(
                        "{number}", String.valueOf(i + 1),
                        "{rule}", rules.get(i)
                ));
            }
        });
    }
}
