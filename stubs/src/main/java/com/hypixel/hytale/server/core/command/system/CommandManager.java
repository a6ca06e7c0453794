// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.command.system.CommandManager): the command registry and the
// dispatcher that parses a command line and runs the selected command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class CommandManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final CommandManager INSTANCE = new CommandManager();

    // Lower-case name or alias -> command.
    private final Map<String, AbstractCommand> byName = new ConcurrentHashMap<>();
    private final Collection<AbstractCommand> commands = new LinkedHashSet<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    // Internal: makes the command available under its name and aliases; a name already taken keeps its first owner.
    public synchronized void register(AbstractCommand command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (byName.containsKey(name)) {
            LOGGER.at(Level.WARNING).log("Command /" + name + " is already registered; the new one is ignored.");
            return;
        }
        byName.put(name, command);
        for (String alias : command.getAliases()) {
            String key = alias.toLowerCase(Locale.ROOT);
            if (byName.containsKey(key)) {
                LOGGER.at(Level.WARNING).log("Alias /" + key + " of /" + name + " is already taken; it is ignored.");
            } else {
                byName.put(key, command);
            }
        }
        commands.add(command);
    }

    // Internal.
    public synchronized Collection<AbstractCommand> getCommands() {
        return new ArrayList<>(commands);
    }

    // Internal: forget every command (a restart in tests).
    public synchronized void unregisterAll() {
        byName.clear();
        commands.clear();
    }

    // Runs a command line (without "/") as the sender; the future completes when the command has finished.
    public CompletableFuture<Void> handleCommand(CommandSender sender, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        List<Token> tokens = tokenize(input);
        if (tokens.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        AbstractCommand selected = byName.get(tokens.get(0).text.toLowerCase(Locale.ROOT));
        if (selected == null) {
            sender.sendMessage(Message.raw("Unknown command: " + tokens.get(0).text));
            return CompletableFuture.completedFuture(null);
        }

        // Sub-commands by name or alias, then the parent collections' permissions along the path.
        List<AbstractCommand> path = new ArrayList<>();
        int next = 1;
        while (next < tokens.size() && !tokens.get(next).quoted) {
            AbstractCommand sub = selected.getSubCommand(tokens.get(next).text);
            if (sub == null) {
                break;
            }
            path.add(selected);
            selected = sub;
            next++;
        }

        // The command and its usage variants; "--name value" pairs of their optional args are taken out first.
        List<AbstractCommand> candidates = new ArrayList<>();
        candidates.add(selected);
        candidates.addAll(selected.getUsageVariants());
        Map<String, ArgumentType<?>> optionTypes = new HashMap<>();
        for (AbstractCommand candidate : candidates) {
            for (Argument<?> argument : candidate.getArguments()) {
                if (!(argument instanceof RequiredArg)) {
                    optionTypes.putIfAbsent(argument.getName().toLowerCase(Locale.ROOT), argument.getType());
                }
            }
        }
        List<String> positional = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        for (int i = next; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            String option = token.quoted || !token.text.startsWith("--") ? null
                    : token.text.substring(2).toLowerCase(Locale.ROOT);
            if (option == null || !optionTypes.containsKey(option)) {
                positional.add(token.text);
            } else if (optionTypes.get(option) == ArgTypes.BOOLEAN
                    && (i + 1 >= tokens.size() || !isBooleanWord(tokens.get(i + 1).text))) {
                options.put(option, "true");
            } else if (i + 1 < tokens.size()) {
                options.put(option, tokens.get(++i).text);
            } else {
                options.put(option, null);
            }
        }

        AbstractCommand target = select(candidates, positional.size());
        if (target == null) {
            sender.sendMessage(Message.raw("Usage: " + selected.getUsage()));
            return CompletableFuture.completedFuture(null);
        }
        for (AbstractCommand parent : path) {
            if (parent instanceof AbstractCommandCollection && !allowed(sender, parent)) {
                return refuse(sender);
            }
        }
        if (!allowed(sender, target)) {
            return refuse(sender);
        }

        CommandContext context = new CommandContext(sender, input);
        int position = 0;
        for (Argument<?> argument : target.getArguments()) {
            String raw;
            if (argument instanceof RequiredArg) {
                raw = positional.get(position++);
            } else {
                String key = argument.getName().toLowerCase(Locale.ROOT);
                if (!options.containsKey(key)) {
                    continue;
                }
                raw = options.get(key);
                if (raw == null) {
                    sender.sendMessage(Message.raw("Invalid " + argument.getName() + ": missing value"));
                    return CompletableFuture.completedFuture(null);
                }
            }
            ParseResult result = new ParseResult();
            Object value;
            try {
                value = argument.getType().parse(raw, result);
            } catch (RuntimeException e) {
                result.fail(e.getMessage());
                value = null;
            }
            if (result.failed()) {
                sender.sendMessage(Message.raw("Invalid " + argument.getName() + ": " + result.getFailure()));
                return CompletableFuture.completedFuture(null);
            }
            context.setValue(argument, value);
        }

        CompletableFuture<Void> running;
        try {
            running = target.dispatch(context);
        } catch (Throwable t) {
            running = CompletableFuture.failedFuture(t);
        }
        return running.handle((ignored, failure) -> {
            if (failure != null) {
                Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                        ? failure.getCause() : failure;
                cause.printStackTrace();
                sender.sendMessage(Message.raw("An error occurred while executing the command."));
            }
            return null;
        });
    }

    // The candidate whose required-arg count equals the positional count; else the one allowing extra
    // arguments with the largest required count below it.
    private static AbstractCommand select(List<AbstractCommand> candidates, int count) {
        for (AbstractCommand candidate : candidates) {
            if (candidate.getRequiredArgumentCount() == count) {
                return candidate;
            }
        }
        AbstractCommand best = null;
        for (AbstractCommand candidate : candidates) {
            int required = candidate.getRequiredArgumentCount();
            if (candidate.allowsExtraArguments() && required <= count
                    && (best == null || required > best.getRequiredArgumentCount())) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean allowed(CommandSender sender, AbstractCommand command) {
        return command.getPermission() == null || sender.hasPermission(command.getPermission());
    }

    private static CompletableFuture<Void> refuse(CommandSender sender) {
        sender.sendMessage(Message.raw("You do not have permission to use this command."));
        return CompletableFuture.completedFuture(null);
    }

    private static boolean isBooleanWord(String text) {
        return List.of("true", "false", "yes", "no").contains(text.toLowerCase(Locale.ROOT));
    }

    // Whitespace-separated tokens; a double-quoted part keeps its spaces (the quotes are dropped).
    private static List<Token> tokenize(String input) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        boolean inToken = false;
        boolean quoted = false;
        boolean inQuotes = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                inToken = true;
                quoted = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inToken) {
                    tokens.add(new Token(text.toString(), quoted));
                    text.setLength(0);
                    inToken = false;
                    quoted = false;
                }
            } else {
                text.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(new Token(text.toString(), quoted));
        }
        return tokens;
    }

    private record Token(String text, boolean quoted) {
    }
}
