/*
 * Groups border creation under the create word with one child for square borders and one for round
 * borders. It does no work itself and only dispatches to those two.
 */
package de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.create.WorldBorderCreateRoundCommand;
import de.rennetia.essentialsplus.features.server.worldborder.commands.subcommands.create.WorldBorderCreateSquareCommand;

public class WorldBorderCreateCommand extends AbstractCommandCollection {

    public WorldBorderCreateCommand() {
        super("create", "Create a new world border.");


        addSubCommand(new WorldBorderCreateSquareCommand());
        addSubCommand(new WorldBorderCreateRoundCommand());
    }
}
