// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes): the built-in argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.ParseResult;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Locale;

public final class ArgTypes {

    public static final SingleArgumentType<String> STRING = new SingleArgumentType<>("string", "A word or \"quoted text\"", "hello") {
        @Override
        public String parse(String input, ParseResult parseResult) {
            return input;
        }
    };

    public static final SingleArgumentType<Integer> INTEGER = new SingleArgumentType<>("integer", "A whole number", "1", "42") {
        @Override
        public Integer parse(String input, ParseResult parseResult) {
            try {
                return Integer.parseInt(input.trim());
            } catch (NumberFormatException e) {
                parseResult.fail("'" + input + "' is not a whole number");
                return null;
            }
        }
    };

    public static final SingleArgumentType<Double> DOUBLE = new SingleArgumentType<>("double", "A number", "1.5", "100") {
        @Override
        public Double parse(String input, ParseResult parseResult) {
            try {
                double value = Double.parseDouble(input.trim());
                if (Double.isFinite(value)) {
                    return value;
                }
            } catch (NumberFormatException e) {
                // reported below
            }
            parseResult.fail("'" + input + "' is not a number");
            return null;
        }
    };

    public static final SingleArgumentType<Boolean> BOOLEAN = new SingleArgumentType<>("boolean", "true or false", "true", "false") {
        @Override
        public Boolean parse(String input, ParseResult parseResult) {
            switch (input.trim().toLowerCase(Locale.ROOT)) {
                case "true", "yes" -> {
                    return true;
                }
                case "false", "no" -> {
                    return false;
                }
                default -> {
                    parseResult.fail("'" + input + "' is not true or false");
                    return null;
                }
            }
        }
    };

    public static final SingleArgumentType<World> WORLD = new SingleArgumentType<>("world", "The name of a world", "default") {
        @Override
        public World parse(String input, ParseResult parseResult) {
            World world = Universe.get().getWorld(input);
            if (world == null) {
                parseResult.fail("no world named '" + input + "'");
            }
            return world;
        }
    };

    public static final SingleArgumentType<Item> ITEM_ASSET = new SingleArgumentType<>("item", "An item id", "Rock_Stone") {
        @Override
        public Item parse(String input, ParseResult parseResult) {
            Item item = Item.getAssetMap().getAsset(input);
            if (item == null) {
                parseResult.fail("no item with id '" + input + "'");
            }
            return item;
        }
    };

    private ArgTypes() {
    }
}
