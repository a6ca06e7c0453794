/*
 * Heals the sender by raising the Health stat in their entity's EntityStatMap component. The
 * constructor wires in the other forms: HealOtherCommand as the usage variant that takes a player
 * name, and HealAllCommand as the "all" subcommand. The self-heal runs inside
 * CommandInterceptionManager.executeWithInterception under this command's name. It changes only
 * the health stat and leaves other stats alone.
 */
package de.rennetia.essentialsplus.features.player.heal.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.heal.commands.subcommands.HealAllCommand;
import de.rennetia.essentialsplus.features.player.heal.commands.variants.HealOtherCommand;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandHeal extends AbstractPlayerCommand {
    public CommandHeal() {
        super("heal", "Heal yourself to full health.");
        addAliases("eheal");
        this.requirePermission("essentialsplus.heal.self");

        this.addUsageVariant(new HealOtherCommand());

        this.addSubCommand(new HealAllCommand());
    }

    @Override
    protected void execute(@NonNullDecl CommandContext context, @NonNullDecl Store<EntityStore> store,
                           @NonNullDecl Ref<EntityStore> ref, @NonNullDecl PlayerRef playerRef, @NonNullDecl World world) {

        // The store and ref come from AbstractPlayerCommand for the sender, so the lambda works on
        // the sender's own entity.
        CommandInterceptionManager.executeWithInterception(context, getName(), () -> {
            EntityStatMap esm = store.getComponent(ref, EntityStatMap.getComponentType());
            // An entity without a stat map gets an error message, and no stat is touched.
            if (esm == null) {
                MessageUtils.sendTranslated(playerRef, "essentialsplus.heal.error.no_stats");
                return;
            }
            // The value is set to the stat's maximum regardless of its current value, so healing
            // an already full player still reports success.
            esm.maximizeStatValue(DefaultEntityStatTypes.getHealth());

            MessageUtils.sendTranslated(playerRef, "essentialsplus.heal.success");
        });
    }
}
