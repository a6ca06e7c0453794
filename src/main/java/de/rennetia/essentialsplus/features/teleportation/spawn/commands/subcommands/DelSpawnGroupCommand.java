/*
 * Handles the 'group' subcommand that deletes a group's spawn. The typed group name is lowercased
 * and checked against the configured group system first. Only a known group reaches the
 * intercepted removal, which reports either that no spawn was set for that group or that it was
 * deleted.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.teleportation.spawn.commands.ArgTypeSpawnGroupName;

import java.util.Map;

import javax.annotation.Nonnull;

public class DelSpawnGroupCommand extends CommandBase {

    /**
     * Required 'group' argument whose parsing and suggestions come from the spawn-group argument
     * type.
     */
    private final RequiredArg<String> groupNameArg = this.withRequiredArg(
        "group",
        "The group name.",
        ArgTypeSpawnGroupName.INSTANCE
    );

    public DelSpawnGroupCommand() {
        super("group", "Delete a group-specific spawn.");
        this.requirePermission("essentialsplus.delspawn");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Lowercased before the lookup, so typing 'Admins' searches for 'admins'; the not-found
        // message also echoes this lowercased form.
        String groupName = this.groupNameArg.get(context).toLowerCase();
        ConfigManager.Group group = EssentialsPlus.getConfigManager().getGroupSystem().getGroupByName(groupName);
        if (group == null) {
            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.spawn.error.group_not_found",
                Map.of("{group}", groupName)
            );
            return;
        }

        CommandInterceptionManager.executeWithInterception(context, "delspawn", () -> {
            // Removal and both replies use the name stored on the resolved group rather than the
            // typed text.
            boolean removed = EssentialsPlus.getSpawnsManager().removeGroupSpawnAndSave(group.getName());
            if (!removed) {
                MessageUtils.sendTranslated(
                    context.sender(),
                    "essentialsplus.delspawn.error.group_not_set",
                    Map.of("{group}", group.getName())
                );
                return;
            }

            MessageUtils.sendTranslated(
                context.sender(),
                "essentialsplus.delspawn.success.group",
                Map.of("{group}", group.getName())
            );
        });
    }
}
