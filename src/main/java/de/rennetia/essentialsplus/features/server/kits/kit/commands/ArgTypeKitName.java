/*
 * Lets a command argument take a kit name, accepting any typed text as the name and suggesting
 * existing kit names from the kits manager while the player types.
 */
package de.rennetia.essentialsplus.features.server.kits.kit.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.command.system.arguments.types.SingleArgumentType;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;

import de.rennetia.essentialsplus.EssentialsPlus;

import javax.annotation.Nonnull;

public final class ArgTypeKitName extends SingleArgumentType<String> {
  /**
   * The constructor is private, so commands share this one instance, as CommandKitDelete does for
   * its name argument.
   */
  public static final ArgTypeKitName INSTANCE = new ArgTypeKitName();

  private ArgTypeKitName() {
    super("name", "The name of a kit", "starter", "vip");
  }

  /**
   * No check is made that the kit exists, so each command using this type must verify the name
   * itself.
   */
  @Override
  @Nonnull
  public String parse(@Nonnull String input, @Nonnull ParseResult parseResult) {
    // Return the raw input string as the kit name
    return input;
  }

  public void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered,
      int numParametersTyped,
      @Nonnull SuggestionResult result) {
    // Both sides are lowercased, so matching ignores case: typing "St" suggests "starter" and
    // "Starter", and empty input suggests every kit name.
    String lower = textAlreadyEntered.toLowerCase();
    EssentialsPlus.getKitsManager().getKitNames().stream()
        .filter(name -> name.toLowerCase().startsWith(lower))
        .forEach(result::suggest);
  }
}
