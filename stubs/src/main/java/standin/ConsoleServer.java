// Stand-in for the Hytale server's console and start-up: boots the in-memory universe, loads the plug-in named by
// manifest.json the way the host does, and takes console lines (see README.md) until `stop`. Started with stand-in
// plug-ins (vault, papi, luckperms) and the stand-in update server (update) when asked: `--with=vault,papi,...`.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConsoleServer {

    /** The names a start may ask for: stand-in plug-ins and the stand-in update server. */
    public static final Set<String> STAND_INS = Set.of("vault", "papi", "luckperms", "update");
    private static final String UPDATE_URL_PROPERTY = "essentialsplus.updateUrl";

    private final Path runDir;
    private final Set<String> with;
    private JavaPlugin plugin;
    private final Map<PluginIdentifier, PluginBase> standIns = new LinkedHashMap<>();
    private UpdateServer updateServer;

    public ConsoleServer(Path runDir) {
        this(runDir, Set.of());
    }

    /** @param with stand-ins to start before the plug-in, from {@link #STAND_INS} */
    public ConsoleServer(Path runDir, Set<String> with) {
        for (String name : with) {
            if (!STAND_INS.contains(name)) {
                throw new IllegalArgumentException("unknown stand-in '" + name + "', known: " + STAND_INS);
            }
        }
        this.runDir = runDir;
        this.with = Set.copyOf(with);
    }

    public static void main(String[] args) throws Exception {
        Set<String> with = Set.of();
        for (String arg : args) {
            if (arg.startsWith("--with=")) {
                with = Set.of(arg.substring("--with=".length()).split(","));
            }
        }
        ConsoleServer server = new ConsoleServer(Paths.get("run"), with);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) {
                break;
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Boots the universe and starts the plug-in named by manifest.json: constructor, setup(), start(). */
    public void start() throws Exception {
        Universe.get();
        PacketHandler.onDisconnect = handler -> {
            PlayerRef playerRef = Universe.get().getPlayer(Host.uuidOf(handler.getUsername()));
            World world = playerRef == null ? null : Universe.get().getWorld(playerRef.getWorldUuid());
            if (world != null && playerRef.getPacketHandler() == handler) {
                world.execute(() -> Host.disconnect(playerRef));
            }
        };
        if (with.contains("update")) {
            updateServer = UpdateServer.start();
            System.setProperty(UPDATE_URL_PROPERTY, updateServer.url());
        }
        CommandManager.get().register(new GameModeCommand());
        startStandIn("vault", VaultUnlockedPlugin.ID, VaultUnlockedPlugin::new);
        startStandIn("papi", PlaceholderApiPlugin.ID, PlaceholderApiPlugin::new);
        startStandIn("luckperms", LuckPermsPlugin.ID, LuckPermsPlugin::new);
        JsonObject manifest;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("manifest.json not found on the classpath");
            }
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String folder = manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString();
        Path dataDir = runDir.resolve("mods").resolve(folder);
        java.nio.file.Files.createDirectories(dataDir);
        Class<?> main = Class.forName(manifest.get("Main").getAsString());
        plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        plugin.runSetup();
        plugin.runStart();
        settle();
        Output.print("console", "started " + manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString());
    }

    /** Saves and stops: the plug-in's shutdown() while the players are still online, then the players and worlds. */
    public void stop() {
        if (plugin != null) {
            plugin.runShutdown();
            plugin = null;
        }
        for (Map.Entry<PluginIdentifier, PluginBase> standIn : standIns.entrySet()) {
            standIn.getValue().runShutdown();
            PluginManager.get().unregister(standIn.getKey());
        }
        standIns.clear();
        if (updateServer != null) {
            updateServer.stop();
            updateServer = null;
            System.clearProperty(UPDATE_URL_PROPERTY);
        }
        settle();
        for (PlayerRef playerRef : new ArrayList<>(Universe.get().getPlayers())) {
            quit(playerRef.getUsername());
        }
        Universe.reset();
        CommandManager.get().unregisterAll();
    }

    /** Handles one console line; false when the line was `stop`. */
    public boolean handle(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        try {
            if (line.equals("stop")) {
                return false;
            }
            if (line.startsWith("/")) {
                command(ConsoleSender.INSTANCE, line.substring(1));
                return true;
            }
            int colon = line.indexOf(": ");
            if (colon > 0 && !line.substring(0, colon).contains(" ")) {
                PlayerRef playerRef = player(line.substring(0, colon));
                String text = line.substring(colon + 2);
                if (text.startsWith("/")) {
                    command(playerRef, text.substring(1));
                } else {
                    chat(playerRef, text);
                }
                return true;
            }
            String[] a = line.split("\\s+");
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : "127.0.0.1");
                case "quit" -> quit(a[1]);
                case "op" -> PermissionsModule.get().addUserToGroup(uuid(a[1]), "OP");
                case "perm" -> PermissionsModule.get().addUserPermission(uuid(a[1]), a[2]);
                case "group" -> PermissionsModule.get().addUserToGroup(uuid(a[1]), a[2]);
                case "groupperm" -> PermissionsModule.get().addGroupPermission(a[1], a[2]);
                case "world" -> Output.print("console", "world " + Universe.get().addWorld(a[1]).getName() + " is ready");
                case "pos" -> position(player(a[1]), a);
                case "look" -> look(player(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]));
                case "damage" -> Host.damage(player(a[1]), Float.parseFloat(a[2]), a.length > 3 ? a[3] : "Physical");
                case "respawn" -> Host.respawn(player(a[1]));
                case "break" -> Host.breakBlock(player(a[1]), i(a[2]), i(a[3]), i(a[4]));
                case "place" -> Host.placeBlock(player(a[1]), i(a[2]), i(a[3]), i(a[4]), a.length > 5 ? a[5] : "Rock_Stone");
                case "sleep" -> Host.sleep(player(a[1]), a.length < 3 || !a[2].equals("off"));
                case "time" -> Host.setTime(a.length > 2 ? Universe.get().getWorld(a[2]) : Universe.get().getDefaultWorld(), Double.parseDouble(a[1]));
                case "setblock" -> Universe.get().getDefaultWorld().setBlock(i(a[1]), i(a[2]), i(a[3]), a[4]);
                case "give" -> give(player(a[1]), a[2], a.length > 3 ? i(a[3]) : 1);
                case "inv" -> inventory(player(a[1]));
                case "put" -> put(player(a[1]), (short) i(a[2]), (short) i(a[3]));
                case "click" -> click(player(a[1]), a);
                case "vault" -> Output.print("console", standIn(VaultUnlockedPlugin.class).call(a[1], a[2], uuid(a[2]),
                    a.length > 3 ? new BigDecimal(a[3]) : null));
                case "papi" -> Output.print("console", standIn(PlaceholderApiPlugin.class).resolve(player(a[1]),
                    line.split("\\s+", 3)[2]));
                case "lp" -> Output.print("console", standIn(LuckPermsPlugin.class).edit(a, ConsoleServer::uuid));
                case "wait" -> Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                default -> Output.print("console", "unknown line: " + line);
            }
        } catch (Exception e) {
            Output.print("console", "error: " + e);
        }
        settle();
        return true;
    }

    /** Connects a player: setup-connect (may be refused), entity creation, connect, add to world, ready. */
    public PlayerRef join(String name, String ip) {
        PlayerRef playerRef = Host.connect(name, ip);
        settle();
        return playerRef;
    }

    public void quit(String name) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid(name));
        if (playerRef != null) {
            Host.disconnect(playerRef);
        }
        settle();
    }

    /** The player chats: PlayerChatEvent, then the default broadcast unless a listener cancelled it. */
    public void chat(PlayerRef sender, String text) {
        PlayerChatEvent event = new PlayerChatEvent(sender, new ArrayList<>(Universe.get().getPlayers()), text);
        IEventDispatcher<PlayerChatEvent, PlayerChatEvent> dispatcher = HytaleServer.get().getEventBus().dispatchFor(PlayerChatEvent.class);
        dispatcher.dispatch(event);
        if (!event.isCancelled()) {
            Universe.get().sendMessage(Message.raw(sender.getUsername() + ": " + event.getContent()));
        }
        settle();
    }

    public void command(CommandSender sender, String line) {
        try {
            CommandManager.get().handleCommand(sender, line).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Output.print("console", "command did not finish: " + e);
        }
        settle();
    }

    /** A stand-in plug-in of this start: data folder run/mods/<Group>_<Name>, set up and started, registered by id. */
    private void startStandIn(String name, PluginIdentifier id, java.util.function.Function<Path, PluginBase> create) throws Exception {
        if (!with.contains(name)) {
            return;
        }
        Path dataDir = runDir.resolve("mods").resolve(id.getGroup() + "_" + id.getName());
        java.nio.file.Files.createDirectories(dataDir);
        PluginBase standIn = create.apply(dataDir);
        standIn.runSetup();
        standIn.runStart();
        standIns.put(id, standIn);
        PluginManager.get().register(id, standIn);
    }

    private <T extends PluginBase> T standIn(Class<T> type) {
        for (PluginBase standIn : standIns.values()) {
            if (type.isInstance(standIn)) {
                return type.cast(standIn);
            }
        }
        throw new IllegalStateException(type.getSimpleName() + " was not started (start option --with)");
    }

    public PlayerRef player(String name) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid(name));
        if (playerRef == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return playerRef;
    }

    /** Waits until every world thread, and the common pool the plug-in hands async work to, has run what is queued. */
    public void settle() {
        for (int i = 0; i < 3; i++) {
            for (World world : new ArrayList<>(Universe.get().getWorlds().values())) {
                world.awaitIdle();
            }
            java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        }
    }

    private void position(PlayerRef playerRef, String[] a) {
        boolean changed = a.length >= 6 && Universe.get().getWorld(playerRef.getWorldUuid()) != world(a[5]);
        if (changed) {
            Host.changeWorld(playerRef, world(a[5]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            settle();
        }
        onWorld(playerRef, (store, ref) -> {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (a.length >= 5 && !changed) { // after a change of world, only the place is printed
                Host.move(playerRef, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            }
            org.joml.Vector3d p = transform.getPosition();
            World world = store.getExternalData().getWorld();
            Output.print(playerRef.getUsername(), String.format(java.util.Locale.ROOT, "pos %s %.2f %.2f %.2f", world.getName(), p.x, p.y, p.z));
        });
    }

    private void look(PlayerRef playerRef, float yaw, float pitch) {
        onWorld(playerRef, (store, ref) -> {
            HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
            head.getRotation().y = yaw;
            head.getRotation().x = pitch;
        });
    }

    private void give(PlayerRef playerRef, String item, int count) {
        onWorld(playerRef, (store, ref) -> {
            ItemContainer hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getInventory();
            ItemContainer storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType()).getInventory();
            ItemStack stack = new ItemStack(item, count);
            for (short slot = 0; slot < hotbar.getCapacity(); slot++) {
                if (ItemStack.isEmpty(hotbar.getItemStack(slot))) {
                    hotbar.addItemStackToSlot(slot, stack);
                    return;
                }
            }
            storage.addItemStacks(List.of(stack));
        });
    }

    /** The player moves the stack of a hotbar slot into an empty slot of the container window that is open. */
    private void put(PlayerRef playerRef, short hotbarSlot, short windowSlot) {
        onWorld(playerRef, (store, ref) -> {
            ItemContainer hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getInventory();
            ItemContainer window = store.getComponent(ref, Player.getComponentType()).getPageManager().getWindows().stream()
                .filter(w -> w instanceof ContainerWindow).map(w -> ((ContainerWindow) w).getItemContainer()).findFirst().orElse(null);
            ItemStack stack = hotbar.getItemStack(hotbarSlot);
            if (window == null || ItemStack.isEmpty(stack) || windowSlot < 0 || windowSlot >= window.getCapacity()
                    || !ItemStack.isEmpty(window.getItemStack(windowSlot))) {
                Output.print(playerRef.getUsername(), "put refused: " + (window == null ? "no window is open"
                    : ItemStack.isEmpty(stack) ? "hotbar slot " + hotbarSlot + " is empty" : "no empty window slot " + windowSlot));
                return;
            }
            hotbar.removeItemStackFromSlot(hotbarSlot);
            window.addItemStackToSlot(windowSlot, stack);
            ItemStack now = window.getItemStack(windowSlot);
            Output.print(playerRef.getUsername(), "put " + stack.getItemId() + "x" + stack.getQuantity() + " into window slot " + windowSlot
                + ", which now holds " + (ItemStack.isEmpty(now) ? "nothing" : now.getItemId() + "x" + now.getQuantity()));
        });
    }

    private void inventory(PlayerRef playerRef) {
        onWorld(playerRef, (store, ref) -> {
            Map<String, InventoryComponent> sections = new LinkedHashMap<>();
            sections.put("hotbar", store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()));
            sections.put("storage", store.getComponent(ref, InventoryComponent.Storage.getComponentType()));
            sections.put("armor", store.getComponent(ref, InventoryComponent.Armor.getComponentType()));
            sections.put("utility", store.getComponent(ref, InventoryComponent.Utility.getComponentType()));
            StringBuilder out = new StringBuilder("inventory:");
            for (Map.Entry<String, InventoryComponent> section : sections.entrySet()) {
                ItemContainer container = section.getValue().getInventory();
                for (short slot = 0; slot < container.getCapacity(); slot++) {
                    ItemStack stack = container.getItemStack(slot);
                    if (!ItemStack.isEmpty(stack)) {
                        out.append(' ').append(section.getKey()).append('[').append(slot).append("]=").append(stack.getItemId())
                            .append('x').append(stack.getQuantity());
                        if (stack.getMaxDurability() > 0) {
                            out.append(String.format(java.util.Locale.ROOT, "(%.0f/%.0f)", stack.getDurability(), stack.getMaxDurability()));
                        }
                    }
                }
            }
            Output.print(playerRef.getUsername(), out.toString());
        });
    }

    private void click(PlayerRef playerRef, String[] a) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int k = 2; k < a.length; k++) {
            int eq = a[k].indexOf('=');
            data.put(a[k].substring(0, eq), a[k].substring(eq + 1));
        }
        onWorld(playerRef, (store, ref) -> store.getComponent(ref, Player.getComponentType()).getPageManager().click(data));
    }

    private void onWorld(PlayerRef playerRef, java.util.function.BiConsumer<Store<EntityStore>, Ref<EntityStore>> action) {
        World world = Universe.get().getWorld(playerRef.getWorldUuid());
        world.execute(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            action.accept(ref.getStore(), ref);
        });
        settle();
    }

    private static World world(String name) {
        World world = Universe.get().getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name + " (add it with: world " + name + ")");
        }
        return world;
    }

    private static java.util.UUID uuid(String name) {
        return Host.uuidOf(name);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
