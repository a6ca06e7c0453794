/*
 * Opens the kit list page for a player holding the kitlist permission. It reads kit names from the
 * kits manager and, when none exist, sends an error message and stops. Otherwise it fetches the
 * Player component from the entity store and, inside a callback handed to
 * CommandInterceptionManager, opens a KitListGui through that player's page manager.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.ui.KitListGui;

import javax.annotation.Nonnull;

public class CommandKitList extends AbstractPlayerCommand {

  public CommandKitList() {
    super("kitlist", "List all available kits");
    addAliases("kits", "ekitlist");
    requirePermission("essentialsplus.kitlist");
  }

  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

    var kitsManager = EssentialsPlus.getKitsManager();
    var kits = kitsManager.getKitNames();

    // An empty name set sends a message instead of opening an empty page.
    if (kits.isEmpty()) {
      MessageUtils.sendTranslated(playerRef, "essentialsplus.kit.error.no_kits");
      return;
    }

    // The Player component is fetched before the callback and captured by it, giving access to the
    // page manager.
    Player player = store.getComponent(ref, Player.getComponentType());

    CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {
      KitListGui kitListGui = new KitListGui(playerRef);
      // The page opens for the same entity ref and store the command received.
      player.getPageManager().openCustomPage(ref, store, kitListGui);
    });
  }
}
