/*
 * Creates a named kit from the calling player's current armor, hotbar, storage and utility
 * inventories and stores it through the shared kits manager. The command takes two arguments, a
 * name and a cooldown. The cooldown is either a duration that TimeUtil accepts or one of the words
 * onetime, one-time or once. Those words become a -1 cooldown, and any other accepted text is
 * parsed to milliseconds. The command checks the name, then the cooldown, then the player
 * component, and stops with a translated error at the first one that fails. Only then does it
 * build and save the kit inside the interception callback.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.server.kits.kit.Kit;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class CommandKitCreate extends AbstractPlayerCommand {

  private final RequiredArg<String> kitName = withRequiredArg("name", "The name of the kit",
      ArgTypes.STRING);
  /**
   * This argument is parsed with the kit-specific duration type rather than plain STRING, but it
   * is still read back as a String and checked again below.
   */
  private final RequiredArg<String> time = withRequiredArg("time", "The time duration or 'onetime'",
      ArgTypeKitDuration.INSTANCE);

  /**
   * This value is stored as the kit cooldown in place of a duration, to mark a kit that is claimed
   * only once rather than on a timer.
   */
  private static final long ONE_TIME_COOLDOWN_MARKER = -1L;

  public CommandKitCreate() {
    super("kitcreate", "Create a kit from your current inventory");
    addAliases("ekitcreate");
    requirePermission("essentialsplus.kitcreate");
  }

  @NonNullDecl
  @Override
  protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
      @Nonnull World world) {

    var kitsManager = EssentialsPlus.getKitsManager();
    var name = kitName.get(context);
    var cooldown = time.get(context);

    // Check if kit already exists
    if (kitsManager.kitExists(name)) {
      // The {kit} placeholder is filled with the name exactly as typed. The existence check sees
      // only what kitExists reports for that string.
      MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.kitcreate.error.already_exists",
          Map.of("{kit}", name));
      return;
    }

    // Check if time is either a valid duration or 'onetime'
    if (!TimeUtil.isValidTimeFormat(time.get(context))) {
      // Text that TimeUtil rejects is accepted only when it is one of the one-time words after
      // trimming and lowercasing in Locale.ROOT. For example, " Once " becomes "once" and passes,
      // while "twice" gets the invalid-format error.
      var normalizedCooldownInput = cooldown.trim().toLowerCase(Locale.ROOT);
      if (!normalizedCooldownInput.equals("onetime")
          && !normalizedCooldownInput.equals("one-time")
          && !normalizedCooldownInput.equals("once")) {
        MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.error.invalid_time_format");
        return;
      }
    }

    // The one-time words are tested again here and take priority over parsing. Example: "1h" is
    // not one of the words, so it goes to TimeUtil.parseTime, while "ONE-TIME" becomes -1 without
    // being parsed.
    var normalizedCooldownInput = cooldown.trim().toLowerCase(Locale.ROOT);
    var timeMillis = (normalizedCooldownInput.equals("onetime")
        || normalizedCooldownInput.equals("one-time")
        || normalizedCooldownInput.equals("once"))
            ? ONE_TIME_COOLDOWN_MARKER
            : TimeUtil.parseTime(time.get(context));

    var player = store.getComponent(ref, Player.getComponentType());
    // This check runs before the callback, so a missing Player component sends an error and no kit
    // is built or added.
    if (player == null) {
      MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.error.player_data_not_found");
      return;
    }

    CommandInterceptionManager.executeWithInterception(context, this.getName(), () -> {

      var armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
      var hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
      var storageComp = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
      var utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());

      var kit = new Kit();
      kit.setName(name);
      kit.setCooldown(timeMillis);
      // An inventory component that is missing leaves that section of the kit null instead of
      // failing the whole command.
      kit.setArmor(armorComp != null ? armorComp.getInventory() : null);
      kit.setHotbar(hotbarComp != null ? hotbarComp.getInventory() : null);
      kit.setStorage(storageComp != null ? storageComp.getInventory() : null);
      kit.setUtility(utilityComp != null ? utilityComp.getInventory() : null);

      // The kit is added, and the success message is sent afterwards, only after all four sections
      // and the cooldown are set.
      kitsManager.addKit(kit);

      MessageUtils.sendTranslatedWithOldTag(playerRef, "essentialsplus.kitcreate.success",
          Map.of("{kit}", name));
    });
  }
}
