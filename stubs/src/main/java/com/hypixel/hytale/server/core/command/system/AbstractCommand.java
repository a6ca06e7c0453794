// Stand-in for the Hytale server API (common base of CommandBase, AbstractAsyncCommand, AbstractPlayerCommand, AbstractCommandCollection):
// name, aliases, permission, declared arguments, sub-commands and usage variants of one command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public abstract class AbstractCommand {

    protected static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final String name;
    private final String description;
    private final Set<String> aliases = new LinkedHashSet<>();
    private final List<Argument<?>> arguments = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();
    private String permission;
    private boolean allowsExtraArguments;
    // The command this one is a sub-command or usage variant of.
    private AbstractCommand parent;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    // A usage variant: it has no name of its own and is selected by its number of required arguments.
    protected AbstractCommand(String description) {
        this(null, description);
    }

    public String getName() {
        return name != null || parent == null ? name : parent.getName();
    }

    public void addAliases(String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void requirePermission(String permission) {
        this.permission = permission;
    }

    public void requireNoPermission() {
        this.permission = null;
    }

    public void setAllowsExtraArguments(boolean allow) {
        this.allowsExtraArguments = allow;
    }

    public <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> argument = new RequiredArg<>(name, description, type);
        arguments.add(argument);
        return argument;
    }

    public <T> OptionalArg<T> withOptionalArg(String name, String description, ArgumentType<T> type) {
        OptionalArg<T> argument = new OptionalArg<>(name, description, type);
        arguments.add(argument);
        return argument;
    }

    public <T> DefaultArg<T> withDefaultArg(String name, String description, ArgumentType<T> type, T defaultValue,
                                            String defaultValueDescription) {
        DefaultArg<T> argument = new DefaultArg<>(name, description, type, defaultValue, defaultValueDescription);
        arguments.add(argument);
        return argument;
    }

    public void addSubCommand(AbstractCommand command) {
        command.parent = this;
        subCommands.add(command);
    }

    public void addUsageVariant(AbstractCommand command) {
        command.parent = this;
        usageVariants.add(command);
    }

    // Internal, for the host and the lead.

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    public List<Argument<?>> getArguments() {
        return arguments;
    }

    public List<AbstractCommand> getSubCommands() {
        return subCommands;
    }

    public List<AbstractCommand> getUsageVariants() {
        return usageVariants;
    }

    public AbstractCommand getSubCommand(String token) {
        for (AbstractCommand sub : subCommands) {
            if (sub.getName().equalsIgnoreCase(token)
                    || sub.aliases.stream().anyMatch(alias -> alias.equalsIgnoreCase(token))) {
                return sub;
            }
        }
        return null;
    }

    public int getRequiredArgumentCount() {
        return (int) arguments.stream().filter(argument -> argument instanceof RequiredArg).count();
    }

    // "/spawn" for a command, "/worldborder create round" for a sub-command; a variant has its command's path.
    public String getPath() {
        if (parent == null) {
            return "/" + name;
        }
        return name == null ? parent.getPath() : parent.getPath() + " " + name;
    }

    // Every form this command accepts: itself, its usage variants and its sub-commands, joined by " | ".
    public String getUsage() {
        List<String> forms = new ArrayList<>();
        if (!(this instanceof AbstractCommandCollection)) {
            forms.add(getOwnUsage());
        }
        for (AbstractCommand variant : usageVariants) {
            forms.add(variant.getOwnUsage());
        }
        if (!subCommands.isEmpty()) {
            forms.add(getPath() + " <" + subCommands.stream().map(AbstractCommand::getName)
                    .collect(Collectors.joining("|")) + ">");
        }
        return String.join(" | ", forms);
    }

    private String getOwnUsage() {
        StringBuilder usage = new StringBuilder(getPath());
        for (Argument<?> argument : arguments) {
            if (argument instanceof RequiredArg) {
                usage.append(" <").append(argument.getName()).append('>');
            }
        }
        for (Argument<?> argument : arguments) {
            if (!(argument instanceof RequiredArg)) {
                usage.append(" [--").append(argument.getName()).append(" <").append(argument.getName()).append(">]");
            }
        }
        if (allowsExtraArguments) {
            usage.append(" ...");
        }
        return usage.toString();
    }

    // Runs the command for an invocation whose arguments are parsed; the future completes when it has finished.
    protected abstract CompletableFuture<Void> dispatch(CommandContext context);
}
