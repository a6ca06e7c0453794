/*
 * Builds the root worldborder command as a collection that dispatches to the six subcommand
 * objects registered in its constructor. It keeps no state of its own. Each subcommand resolves
 * the player's current world and carries out its own action when invoked.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderCreateCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderFillCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderInfoCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderListCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderRemoveCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.WorldBorderTrimCommand;

public class CommandWorldBorder extends AbstractCommandCollection {

    public CommandWorldBorder() {
        super("worldborder", "Manage world borders.");
        // All three aliases lead to the same collection, so the same subcommands follow any of
        // them as well as worldborder.
        addAliases("wb", "eworldborder", "border");


        // Create is itself a collection with square and round children, so creating a border takes
        // one more word, naming the shape.
        WorldBorderCreateCommand createCommand = new WorldBorderCreateCommand();
        addSubCommand(createCommand);
        addSubCommand(new WorldBorderRemoveCommand());
        addSubCommand(new WorldBorderInfoCommand());
        addSubCommand(new WorldBorderListCommand());
        addSubCommand(new WorldBorderFillCommand());
        addSubCommand(new WorldBorderTrimCommand());
    }
}
