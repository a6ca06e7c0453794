// Stand-in for the LuckPerms plug-in (LuckPerms:LuckPerms): groups (weight, parent groups, permission nodes) and users
// (parent groups, permission nodes) held in memory for the life of the process, so they outlast a restart of the
// console server as LuckPerms' storage would. While enabled, its API is reachable through the real
// net.luckperms.api.LuckPermsProvider (registered through the provider's own package-private hook, as LuckPerms does on
// enable), implementing only the members of the real net.luckperms:api interfaces that EssentialsPlus calls; the
// others throw. The `lp` console line edits groups and users.
package standin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginBase;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class LuckPermsPlugin extends PluginBase {

    public static final PluginIdentifier ID = new PluginIdentifier("LuckPerms", "LuckPerms");
    private static final String DEFAULT_GROUP = "default";
    private static final String INHERIT = "group.";

    // Group name (lower case) -> weight (null: none) and nodes; user -> nodes. Nodes: key -> value, in the order set.
    private static final Map<String, Integer> WEIGHTS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Boolean>> GROUP_NODES = new LinkedHashMap<>();
    private static final Map<UUID, Map<String, Boolean>> USER_NODES = new LinkedHashMap<>();

    static {
        GROUP_NODES.put(DEFAULT_GROUP, new LinkedHashMap<>());
    }

    public LuckPermsPlugin(Path dataDirectory) {
        super(dataDirectory);
    }

    @Override
    protected void setup() {
        providerHook("register", api());
    }

    @Override
    protected void shutdown() {
        providerHook("unregister");
    }

    private static void providerHook(String name, Object... args) {
        try {
            Method hook = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            hook.setAccessible(true);
            hook.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + name + " failed", e);
        }
    }

    // `lp creategroup <group> [weight]`, `lp group <group> parent <group>`, `lp group <group> perm <node> [true|false]`,
    // `lp user <player> parent <group>`, `lp user <player> perm <node> [true|false]`.
    public String edit(String[] a, Function<String, UUID> uuidOf) {
        // The syntax differs from LuckPerms, whose commands are `lp group <g> parent add <p>` and
        // `lp group <g> permission set <node> [value]` (likewise for users).
        return editData(a, uuidOf);
    }

    private static synchronized String editData(String[] a, Function<String, UUID> uuidOf) {
        String group = a.length > 2 ? a[2].toLowerCase(Locale.ROOT) : "";
        if (a[1].equals("creategroup")) {
            // Naming an existing group here keeps it and, with a weight given, sets that weight,
            // whereas LuckPerms' creategroup refuses a group that already exists.
            GROUP_NODES.computeIfAbsent(group, g -> new LinkedHashMap<>());
            if (a.length > 3) {
                WEIGHTS.put(group, Integer.parseInt(a[3]));
            }
            return "LuckPerms: group " + group + (WEIGHTS.containsKey(group) ? " weight " + WEIGHTS.get(group) : "");
        }
        if (a.length < 5 || !(a[1].equals("group") || a[1].equals("user"))) {
            return "LuckPerms: unknown line";
        }
        Map<String, Boolean> nodes;
        if (a[1].equals("group")) {
            nodes = GROUP_NODES.get(group);
            if (nodes == null) {
                return "LuckPerms: group " + group + " does not exist";
            }
        } else {
            nodes = userNodes(uuidOf.apply(a[2]));
        }
        String key;
        boolean value = true;
        if (a[3].equals("parent")) {
            String parent = a[4].toLowerCase(Locale.ROOT);
            if (!GROUP_NODES.containsKey(parent)) {
                return "LuckPerms: group " + parent + " does not exist";
            }
            key = INHERIT + parent;
        } else if (a[3].equals("perm")) {
            key = a[4];
            value = a.length < 6 || Boolean.parseBoolean(a[5]);
        } else {
            return "LuckPerms: unknown line";
        }
        nodes.put(key, value);
        return "LuckPerms: " + a[1] + " " + a[2] + " " + key + "=" + value;
    }

    private static synchronized Map<String, Boolean> userNodes(UUID uuid) {
        return USER_NODES.computeIfAbsent(uuid, u -> {
            Map<String, Boolean> nodes = new LinkedHashMap<>();
            nodes.put(INHERIT + DEFAULT_GROUP, true);
            return nodes;
        });
    }

    private static LuckPerms api() {
        UserManager users = proxy(UserManager.class, "UserManager", Map.of(
            "getUser", args -> args[0] instanceof UUID uuid ? user(uuid) : unsupported("getUser(String)")));
        GroupManager groups = proxy(GroupManager.class, "GroupManager", Map.of(
            "getGroup", args -> {
                synchronized (LuckPermsPlugin.class) {
                    String name = ((String) args[0]).toLowerCase(Locale.ROOT);
                    // Each lookup builds a new proxy compared by identity, so two lookups of one
                    // group are not equal, unlike LuckPerms, which hands out its one loaded Group
                    // object.
                    return GROUP_NODES.containsKey(name) ? group(name) : null;
                }
            },
            "getLoadedGroups", args -> {
                synchronized (LuckPermsPlugin.class) {
                    Set<Group> loaded = new LinkedHashSet<>();
                    GROUP_NODES.keySet().forEach(name -> loaded.add(group(name)));
                    return loaded;
                }
            }));
        return proxy(LuckPerms.class, "LuckPerms", Map.of(
            "getUserManager", args -> users,
            "getGroupManager", args -> groups));
    }

    private static User user(UUID uuid) {
        // resolveInheritedNodes ignores its QueryOptions argument, so contexts never filter nodes
        // as they do in LuckPerms, and the QueryOptions handed out here implements none of its own
        // methods, so calling any of them throws.
        return proxy(User.class, "User " + uuid, Map.of(
            "getUniqueId", args -> uuid,
            "getPrimaryGroup", args -> primaryGroup(uuid),
            "getNodes", args -> nodes(ownNodes(userNodes(uuid))),
            "resolveInheritedNodes", args -> nodes(inherited(userNodes(uuid))),
            "getQueryOptions", args -> proxy(QueryOptions.class, "QueryOptions", Map.of())));
    }

    private static Group group(String name) {
        return proxy(Group.class, "Group " + name, Map.of(
            "getName", args -> name,
            "getWeight", args -> {
                synchronized (LuckPermsPlugin.class) {
                    Integer weight = WEIGHTS.get(name);
                    return weight == null ? OptionalInt.empty() : OptionalInt.of(weight);
                }
            },
            "getNodes", args -> nodes(ownNodes(groupNodes(name))),
            "resolveInheritedNodes", args -> nodes(inherited(groupNodes(name))),
            "getQueryOptions", args -> proxy(QueryOptions.class, "QueryOptions", Map.of())));
    }

    private static synchronized Map<String, Boolean> groupNodes(String name) {
        return GROUP_NODES.get(name);
    }

    // The user's parent group with the highest weight (none counts as 0; the first one set wins a tie).
    private static synchronized String primaryGroup(UUID uuid) {
        String primary = DEFAULT_GROUP;
        int best = Integer.MIN_VALUE;
        for (Map.Entry<String, Boolean> node : userNodes(uuid).entrySet()) {
            String group = node.getKey().startsWith(INHERIT) ? node.getKey().substring(INHERIT.length()) : null;
            if (group != null && node.getValue() && GROUP_NODES.containsKey(group) && WEIGHTS.getOrDefault(group, 0) > best) {
                best = WEIGHTS.getOrDefault(group, 0);
                primary = group;
            }
        }
        return primary;
    }

    private static synchronized Map<String, Boolean> ownNodes(Map<String, Boolean> nodes) {
        return new LinkedHashMap<>(nodes);
    }

    // The holder's own nodes, then those of its parent groups and theirs (a key set nearer the holder wins).
    private static synchronized Map<String, Boolean> inherited(Map<String, Boolean> own) {
        Map<String, Boolean> all = new LinkedHashMap<>(own);
        Deque<String> parents = new ArrayDeque<>(parentsOf(own));
        Set<String> seen = new HashSet<>();
        while (!parents.isEmpty()) {
            String parent = parents.poll();
            Map<String, Boolean> nodes = GROUP_NODES.get(parent);
            if (nodes == null || !seen.add(parent)) {
                continue;
            }
            nodes.forEach(all::putIfAbsent);
            parents.addAll(parentsOf(nodes));
        }
        return all;
    }

    private static List<String> parentsOf(Map<String, Boolean> nodes) {
        List<String> parents = new ArrayList<>();
        nodes.forEach((key, value) -> {
            if (value && key.startsWith(INHERIT)) {
                parents.add(key.substring(INHERIT.length()));
            }
        });
        return parents;
    }

    private static List<Node> nodes(Map<String, Boolean> keys) {
        List<Node> nodes = new ArrayList<>();
        keys.forEach((key, value) -> nodes.add(key.startsWith(INHERIT)
            ? proxy(InheritanceNode.class, key, Map.of(
                "getKey", args -> key,
                "getValue", args -> value,
                "getGroupName", args -> key.substring(INHERIT.length())))
            : proxy(Node.class, key, Map.of(
                "getKey", args -> key,
                "getValue", args -> value))));
        return nodes;
    }

    private static Object unsupported(String member) {
        throw new UnsupportedOperationException("stand-in LuckPerms: " + member);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String label, Map<String, Function<Object[], Object>> members) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) {
                return member.apply(args == null ? new Object[0] : args);
            }
            return switch (method.getName()) {
                case "toString" -> label;
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> unsupported(type.getSimpleName() + "." + method.getName());
            };
        });
    }
}
