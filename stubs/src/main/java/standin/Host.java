// Stand-in host (no real counterpart): what the Hytale server itself does to players and blocks (join, quit, moves,
// teleports, damage, death, respawn, block break/place, lying in bed, time of day), each run on the player's world thread.
package standin;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerSetupConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.RemovedPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.SpawnUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class Host {
    private static final int HEALTH = DefaultEntityStatTypes.getHealth();

    private Host() {
    }

    public static UUID uuidOf(String name) {
        return PlayerRef.uuidOf(name);
    }

    // A full join: PlayerSetupConnectEvent (cancelled: disconnected with its reason, returns null), the entity in the
    // default world, PlayerConnectEvent, AddPlayerToWorldEvent (join broadcast), PlayerReadyEvent.
    public static PlayerRef connect(String name, String ip) {
        PlayerRef online = Universe.get().getPlayer(uuidOf(name));
        if (online != null) {
            return online;
        }
        PacketHandler handler = new PacketHandler(name, new InetSocketAddress(ip, 5520));
        PlayerSetupConnectEvent setup = fire(PlayerSetupConnectEvent.class, new PlayerSetupConnectEvent(handler, name, uuidOf(name)));
        if (setup.isCancelled()) {
            handler.disconnect(setup.getReason() != null ? setup.getReason() : Message.raw("Connection refused"));
            return null;
        }
        PlayerRef playerRef = new PlayerRef(name, handler);
        World world = Universe.get().getDefaultWorld();
        onThread(world, () -> {
            spawn(playerRef, world);
            fire(PlayerConnectEvent.class, new PlayerConnectEvent(playerRef));
            enterWorld(playerRef, world, Message.raw(name + " joined the world"));
        });
        return playerRef;
    }

    // A full quit: PlayerDisconnectEvent, DrainPlayerFromWorldEvent, RemovedPlayerFromWorldEvent (leave broadcast).
    public static void disconnect(PlayerRef playerRef) {
        onPlayer(playerRef, (store, ref) -> {
            World world = store.getExternalData().getWorld();
            fire(PlayerDisconnectEvent.class, new PlayerDisconnectEvent(playerRef));
            Holder<EntityStore> holder = store.removeEntity(ref);
            playerRef.setReference(null);
            fire(DrainPlayerFromWorldEvent.class, new DrainPlayerFromWorldEvent(holder, world, null));
            playerRef.invalidate();
            Universe.get().removePlayer(playerRef);
            RemovedPlayerFromWorldEvent removed = fire(RemovedPlayerFromWorldEvent.class,
                    new RemovedPlayerFromWorldEvent(playerRef, world, Message.raw(playerRef.getUsername() + " left the world")));
            if (removed.shouldBroadcastLeaveMessage() && removed.getLeaveMessage() != null) {
                Universe.get().sendMessage(removed.getLeaveMessage());
            }
        });
    }

    // Creates the player's entity in the default world (no events) and registers the player in the Universe.
    public static PlayerRef spawnPlayer(String name, String ip) {
        PlayerRef playerRef = new PlayerRef(name, new PacketHandler(name, new InetSocketAddress(ip, 5520)));
        World world = Universe.get().getDefaultWorld();
        onThread(world, () -> spawn(playerRef, world));
        return playerRef;
    }

    // Removes the player's entity (no events) and the player from the Universe.
    public static void despawnPlayer(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            World world = ref.getStore().getExternalData().getWorld();
            onThread(world, () -> ref.getStore().removeEntity(ref));
        }
        playerRef.setReference(null);
        playerRef.invalidate();
        Universe.get().removePlayer(playerRef);
    }

    // A plain move (walking): the position changes, rotation kept, nothing is printed.
    public static void move(PlayerRef playerRef, double x, double y, double z) {
        onPlayer(playerRef, (store, ref) -> {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
            place(store, ref, new Transform(new Vector3d(x, y, z), transform.getRotation().clone()), head.getRotation().clone());
        });
    }

    // The player passes into another world (as through a portal): the host's own teleport between worlds, which
    // raises DrainPlayerFromWorldEvent and AddPlayerToWorldEvent (applyTeleport).
    public static void changeWorld(PlayerRef playerRef, World to, double x, double y, double z) {
        onPlayer(playerRef, (store, ref) -> store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(to,
                new Vector3d(x, y, z), store.getComponent(ref, TransformComponent.getComponentType()).getRotation())));
    }

    // Carries out a Teleport component added to the entity (queued on its world thread by Store), then drops it.
    public static void applyTeleport(Store<EntityStore> store, Ref<EntityStore> ref, Teleport teleport) {
        if (!ref.isValid() || store.getComponent(ref, Teleport.getComponentType()) != teleport) {
            return;
        }
        store.removeComponent(ref, Teleport.getComponentType());
        World from = store.getExternalData().getWorld();
        World to = teleport.getWorld() == null ? from : teleport.getWorld();
        Transform body = new Transform(new Vector3d(teleport.getPosition()), teleport.getRotation().clone());
        Rotation3f head = (teleport.getHeadRotation() != null ? teleport.getHeadRotation() : teleport.getRotation()).clone();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (to == from || playerRef == null) {
            place(store, ref, body, head);
            printTeleport(playerRef, from, body);
            return;
        }
        Holder<EntityStore> holder = store.removeEntity(ref);
        playerRef.setReference(null);
        to.execute(() -> {
            // Raised on the destination world's thread: what its handlers queue there runs once the player is in, placed.
            fire(DrainPlayerFromWorldEvent.class, new DrainPlayerFromWorldEvent(holder, from, to));
            Store<EntityStore> target = to.getEntityStore().getStore();
            Ref<EntityStore> moved = target.addEntity(holder);
            playerRef.setWorldUuid(to.getWorldConfig().getUuid());
            playerRef.setReference(moved);
            place(target, moved, body, head);
            enterWorld(playerRef, to, null);
            printTeleport(playerRef, to, body);
        });
    }

    // Damage from a cause (DamageCause id): raised on the player first; no damage when cancelled, 0 or Invulnerable.
    public static void damage(PlayerRef playerRef, float amount, String causeId) {
        onPlayer(playerRef, (store, ref) -> {
            if (store.getComponent(ref, DeathComponent.getComponentType()) != null) {
                return;
            }
            int cause = DamageCause.getAssetMap().getIndexOrDefault(causeId, 0);
            Damage damage = store.invoke(ref, new Damage(cause, amount));
            if (damage.isCancelled() || damage.getAmount() <= 0 || store.getComponent(ref, Invulnerable.getComponentType()) != null) {
                Output.print(playerRef.getUsername(), "no damage taken");
                return;
            }
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            stats.setStatValue(HEALTH, stats.get(HEALTH).get() - damage.getAmount());
            float health = stats.get(HEALTH).get();
            Output.print(playerRef.getUsername(), String.format(Locale.ROOT, "took %.1f damage, health %.1f", damage.getAmount(), health));
            if (health <= 0) {
                DamageCause deathCause = DamageCause.getAssetMap().getAsset(cause);
                store.addComponent(ref, DeathComponent.getComponentType(), new DeathComponent(deathCause));
                Output.print(playerRef.getUsername(), "died (" + deathCause.getId() + ")");
            }
        });
    }

    // Respawn of a dead player: DeathComponent removed, full health, placed at its world's spawn.
    public static void respawn(PlayerRef playerRef) {
        onPlayer(playerRef, (store, ref) -> {
            if (store.getComponent(ref, DeathComponent.getComponentType()) == null) {
                return;
            }
            store.removeComponent(ref, DeathComponent.getComponentType());
            store.getComponent(ref, EntityStatMap.getComponentType()).maximizeStatValue(HEALTH);
            World world = store.getExternalData().getWorld();
            Transform spawn = SpawnUtil.spawnOf(world);
            place(store, ref, spawn, spawn.getRotation().clone());
            Output.print(playerRef.getUsername(), "respawned at " + where(world, spawn));
        });
    }

    // The player lies down in a bed (or gets up): the movement state the client reports.
    public static void sleep(PlayerRef playerRef, boolean sleeping) {
        onPlayer(playerRef, (store, ref) -> store.getComponent(ref, MovementStatesComponent.getComponentType()).getMovementStates().sleeping = sleeping);
    }

    // Sets the world's time of day (fraction of a day, 0.25 sunrise, 0.75 sunset) on its world thread.
    public static void setTime(World world, double dayTime) {
        onThread(world, () -> world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).setDayTime(dayTime));
    }

    public static void breakBlock(PlayerRef playerRef, int x, int y, int z) {
        onPlayer(playerRef, (store, ref) -> {
            Vector3i target = new Vector3i(x, y, z);
            if (store.invoke(ref, new DamageBlockEvent(target)).isCancelled() || store.invoke(ref, new BreakBlockEvent(target)).isCancelled()) {
                Output.print(playerRef.getUsername(), "break refused");
                return;
            }
            World world = store.getExternalData().getWorld();
            String old = BlockType.getAssetMap().getAsset(world.getBlock(x, y, z)).getId();
            world.setBlock(x, y, z, BlockType.EMPTY);
            Output.print(playerRef.getUsername(), "broke " + old + " at " + x + " " + y + " " + z);
        });
    }

    public static void placeBlock(PlayerRef playerRef, int x, int y, int z, String blockId) {
        onPlayer(playerRef, (store, ref) -> {
            if (BlockType.getAssetMap().getAsset(blockId) == null) {
                Output.print(playerRef.getUsername(), "unknown block " + blockId);
                return;
            }
            if (store.invoke(ref, new PlaceBlockEvent(new Vector3i(x, y, z))).isCancelled()) {
                Output.print(playerRef.getUsername(), "place refused");
                return;
            }
            store.getExternalData().getWorld().setBlock(x, y, z, blockId);
            Output.print(playerRef.getUsername(), "placed " + blockId + " at " + x + " " + y + " " + z);
        });
    }

    private static void spawn(PlayerRef playerRef, World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        Transform spawn = SpawnUtil.spawnOf(world);
        Ref<EntityStore> ref = store.addEntity();
        store.addComponent(ref, PlayerRef.getComponentType(), playerRef);
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(spawn.clone()));
        store.addComponent(ref, HeadRotation.getComponentType(), new HeadRotation(spawn.getRotation().clone()));
        store.addComponent(ref, EntityStatMap.getComponentType(), new EntityStatMap());
        store.addComponent(ref, MovementManager.getComponentType(), new MovementManager());
        store.addComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        store.addComponent(ref, Player.getComponentType(), new Player(playerRef));
        store.addComponent(ref, InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar((short) 9));
        store.addComponent(ref, InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage((short) 36));
        store.addComponent(ref, InventoryComponent.Armor.getComponentType(), new InventoryComponent.Armor((short) 4));
        store.addComponent(ref, InventoryComponent.Utility.getComponentType(), new InventoryComponent.Utility((short) 4));
        store.addComponent(ref, InventoryComponent.Backpack.getComponentType(), new InventoryComponent.Backpack((short) 0));
        playerRef.setTransform(spawn.clone());
        playerRef.setWorldUuid(world.getWorldConfig().getUuid());
        playerRef.setReference(ref);
        world.getChunkStore().loadAround((int) Math.floor(spawn.getPosition().x), (int) Math.floor(spawn.getPosition().z), 1);
        Universe.get().addPlayer(playerRef);
    }

    private static void enterWorld(PlayerRef playerRef, World world, Message joinMessage) {
        AddPlayerToWorldEvent added = fire(AddPlayerToWorldEvent.class, new AddPlayerToWorldEvent(playerRef, world, joinMessage));
        if (added.shouldBroadcastJoinMessage() && added.getJoinMessage() != null) {
            Universe.get().sendMessage(added.getJoinMessage());
        }
        Ref<EntityStore> ref = playerRef.getReference();
        fire(PlayerReadyEvent.class, new PlayerReadyEvent(ref, ref.getStore().getComponent(ref, Player.getComponentType())));
    }

    private static void place(Store<EntityStore> store, Ref<EntityStore> ref, Transform body, Rotation3f head) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(body));
        } else {
            transform.setTransform(body);
        }
        HeadRotation headRotation = store.getComponent(ref, HeadRotation.getComponentType());
        if (headRotation == null) {
            store.putComponent(ref, HeadRotation.getComponentType(), new HeadRotation(head));
        } else {
            headRotation.setRotation(head);
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            playerRef.setTransform(body.clone());
        }
        store.getExternalData().getWorld().getChunkStore()
                .loadAround((int) Math.floor(body.getPosition().x), (int) Math.floor(body.getPosition().z), 1);
    }

    private static void printTeleport(PlayerRef playerRef, World world, Transform body) {
        if (playerRef != null) {
            Output.print(playerRef.getUsername(), "teleported to " + where(world, body));
        }
    }

    private static String where(World world, Transform transform) {
        Vector3d p = transform.getPosition();
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", world.getName(), p.x, p.y, p.z);
    }

    private static <E> E fire(Class<E> type, E event) {
        return HytaleServer.get().getEventBus().dispatchFor(type).dispatch(event);
    }

    // Runs the action on the player's world thread with its entity, and waits for it.
    private static void onPlayer(PlayerRef playerRef, BiConsumer<Store<EntityStore>, Ref<EntityStore>> action) {
        World world = Universe.get().getWorld(playerRef.getWorldUuid());
        if (world == null) {
            return;
        }
        onThread(world, () -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
                action.accept(ref.getStore(), ref);
            }
        });
    }

    // Runs the task on the world thread and waits for it (at most 10 s); runs it directly on that thread.
    private static void onThread(World world, Runnable task) {
        if (world.isInThread()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                task.run();
            } finally {
                done.complete(null);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Output.print("console", "world " + world.getName() + " did not run the host action: " + e);
        }
    }
}
