/*
 * Deletes a named kit for a player holding the kitdelete permission. The name comes from the
 * required argument, is checked against the kits manager, and a missing kit ends the command with
 * a not-found message. Otherwise removal and the success message run as one callback handed to
 * CommandInterceptionManager under this command's name.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.Map;

import javax.annotation.Nonnull;

public class CommandKitDelete extends AbstractPlayerCommand {

  /**
   * Using ArgTypeKitName here gives tab completion of existing kit names, but the parsed value is
   * the raw text.
   */
  private final RequiredArg<String> kitName = withRequiredArg("name", "The name of the kit", ArgTypeKitName.INSTANCE);

  public CommandKitDelete() {
    super("kitdelete", "Delete a kit");
    addAliases("ekitdelete");
    requirePermission("essentialsplus.kitdelete");
  }

  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
    var kitsManager = EssentialsPlus.getKitsManager();
    var name = kitName.get(context);

    // Check if kit exists
    if (!kitsManager.kitExists(name)) {
      // The "{kit}" placeholder in the translated message is filled with the name exactly as
      // typed.
      MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.kitdelete.error.not_found",
          Map.of("{kit}", name));
      return;
    }

    // Only removal and the success reply sit inside the interception callback, so the not-found
    // reply above goes out without passing through it.
    CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {

      // The same string that passed kitExists is removed, so lookup rules such as case handling
      // match between the check and the removal.
      kitsManager.removeKit(name);

      MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.kitdelete.success",
          Map.of("{kit}", name));
    });
  }
}
