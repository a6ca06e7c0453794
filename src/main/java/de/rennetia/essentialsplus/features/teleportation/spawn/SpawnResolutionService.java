/*
 * Chooses where a player is sent on a join, first join, death or spawn command by walking a
 * configured list of SpawnType steps. Each public entry point reads the step order for a world
 * from the spawn config and passes it to one shared loop. That loop asks the spawns manager for
 * the matching spawn and returns the first one whose world can be looked up in the universe. A
 * null result means no step produced a destination, either because the list ran out or because a
 * DEFAULT step was reached.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.api.LuckPermsUtil;
import de.rennetia.essentialsplus.core.ConfigManager;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Central spawn resolver for different trigger slots (join, first join, death, command).
 */
public final class SpawnResolutionService {

  /**
   * Throwing here also blocks instantiation through reflection, which leaves only the static entry
   * points.
   */
  private SpawnResolutionService() {
    throw new UnsupportedOperationException("Utility class");
  }

  @Nullable
  public static ResolutionResult resolveForCommand(@Nonnull PlayerRef playerRef,
                                                   @Nonnull World currentWorld,
                                                   @Nullable World forceWorld) {
    ConfigManager.SpawnConfig spawnConfig = EssentialsPlus.getConfigManager().getSpawn();
    // A forced world replaces the current one both in choosing which world's command order applies
    // and as the world whose WORLD spawn is used; e.g. running the command in world A with
    // forceWorld B uses B's order and B's world spawn.
    World orderWorld = forceWorld != null ? forceWorld : currentWorld;
    List<SpawnType> order = spawnConfig.getCommandOrderForWorld(orderWorld.getName());
    return resolveByOrder(playerRef, currentWorld, orderWorld, order);
  }

  @Nullable
  public static ResolutionResult resolveForJoin(@Nonnull PlayerRef playerRef,
                                                @Nonnull World currentWorld) {
    ConfigManager.SpawnConfig spawnConfig = EssentialsPlus.getConfigManager().getSpawn();
    List<SpawnType> order = spawnConfig.getJoinOrderForWorld(currentWorld.getName());
    return resolveByOrder(playerRef, currentWorld, currentWorld, order);
  }

  @Nullable
  public static ResolutionResult resolveForFirstJoin(@Nonnull PlayerRef playerRef,
                                                     @Nonnull World currentWorld) {
    SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();
    // An existing first-join spawn whose world resolves wins outright, before any configured order
    // is read; otherwise the join order is walked with FIRST_JOIN steps enabled.
    Spawn firstJoin = spawnsManager.getFirstJoinSpawn();
    if (firstJoin != null) {
      World targetWorld = getWorldByUuid(firstJoin.getWorld());
      if (targetWorld != null) {
        return toResult(targetWorld, firstJoin);
      }
    }

    ConfigManager.SpawnConfig spawnConfig = EssentialsPlus.getConfigManager().getSpawn();
    List<SpawnType> order = spawnConfig.getJoinOrderForWorld(currentWorld.getName());
    return resolveByOrderForFirstJoin(playerRef, currentWorld, currentWorld, order);
  }

  @Nullable
  public static ResolutionResult resolveForDeath(@Nonnull PlayerRef playerRef,
                                                 @Nonnull World currentWorld) {
    ConfigManager.SpawnConfig spawnConfig = EssentialsPlus.getConfigManager().getSpawn();
    List<SpawnType> order = spawnConfig.getDeathOrderForWorld(currentWorld.getName());
    return resolveByOrder(playerRef, currentWorld, currentWorld, order);
  }

  @Nullable
  public static ResolutionResult resolveByExplicitOrder(@Nonnull PlayerRef playerRef,
                                                        @Nonnull World currentWorld,
                                                        @Nonnull World orderWorld,
                                                        @Nonnull List<SpawnType> order) {
    return resolveByOrder(playerRef, currentWorld, orderWorld, order);
  }

  @Nullable
  private static ResolutionResult resolveByOrder(@Nonnull PlayerRef playerRef,
                                                 @Nonnull World currentWorld,
                                                 @Nonnull World orderWorld,
                                                 @Nonnull List<SpawnType> order) {
    // Regular triggers pass false, so any FIRST_JOIN steps in their order are skipped.
    return resolveByOrderInternal(playerRef, orderWorld, order, false);
  }

  @Nullable
  private static ResolutionResult resolveByOrderForFirstJoin(@Nonnull PlayerRef playerRef,
                                                             @Nonnull World currentWorld,
                                                             @Nonnull World orderWorld,
                                                             @Nonnull List<SpawnType> order) {
    return resolveByOrderInternal(playerRef, orderWorld, order, true);
  }

  @Nullable
  private static ResolutionResult resolveByOrderInternal(@Nonnull PlayerRef playerRef,
                                                         @Nonnull World orderWorld,
                                                         @Nonnull List<SpawnType> order,
                                                         boolean isFirstJoin) {
    SpawnsManager spawnsManager = EssentialsPlus.getSpawnsManager();
    ConfigManager.SpawnConfig spawnConfig = EssentialsPlus.getConfigManager().getSpawn();
    // Steps are tried in list order, and the first that yields a spawn in a resolvable world wins.
    // A step whose spawn is missing or whose world lookup returns null falls through to the next
    // step, and an empty list returns null.
    for (SpawnType step : order) {
      if (step == null) {
        continue;
      }

      if (step == SpawnType.GROUP) {
        ResolutionResult groupResult = resolveGroupSpawnResult(playerRef, spawnsManager, spawnConfig);
        if (groupResult != null) {
          return groupResult;
        }
        continue;
      }

      if (step == SpawnType.MAIN) {
        Spawn mainSpawn = spawnsManager.getMainSpawn();
        if (mainSpawn == null) {
          continue;
        }
        World mainWorld = getWorldByUuid(mainSpawn.getWorld());
        if (mainWorld != null) {
          return toResult(mainWorld, mainSpawn);
        }
        continue;
      }

      if (step == SpawnType.FIRST_JOIN) {
        // Outside first joins this step is passed over rather than ending the search.
        if (!isFirstJoin) {
          continue;
        }
        Spawn firstJoinSpawn = spawnsManager.getFirstJoinSpawn();
        if (firstJoinSpawn == null) {
          continue;
        }
        World firstJoinWorld = getWorldByUuid(firstJoinSpawn.getWorld());
        if (firstJoinWorld != null) {
          return toResult(firstJoinWorld, firstJoinSpawn);
        }
        continue;
      }

      if (step == SpawnType.WORLD) {
        // Unlike the other steps, the result world is orderWorld itself. The spawn is found by
        // that world's config UUID, not by the spawn's own world field.
        Spawn worldSpawn = spawnsManager.getSpawnByWorld(orderWorld.getWorldConfig().getUuid());
        if (worldSpawn != null) {
          return toResult(orderWorld, worldSpawn);
        }
        continue;
      }

      // DEFAULT ends the walk with no result, so later steps never run; e.g. with no world spawn
      // stored, the order [WORLD, DEFAULT, MAIN] returns null without trying MAIN.
      if (step == SpawnType.DEFAULT) {
        return null;
      }
    }

    return null;
  }

  @Nullable
  private static World getWorldByUuid(@Nullable UUID worldUuid) {
    // A spawn with no stored world UUID counts as unresolvable, so the caller moves on.
    if (worldUuid == null) {
      return null;
    }
    return Universe.get().getWorld(worldUuid);
  }

  @Nonnull
  private static ResolutionResult toResult(@Nonnull World world, @Nonnull Spawn spawn) {
    // The Transform receives newly constructed vector and rotation objects built from the stored
    // values, not the spawn's own instances.
    return new ResolutionResult(
        world,
        new Transform(new Vector3d(spawn.getPosition()), new Rotation3f(spawn.getRotation())),
        spawn
    );
  }

  @Nullable
  private static ResolutionResult resolveGroupSpawnResult(
      @Nonnull PlayerRef playerRef,
      @Nonnull SpawnsManager spawnsManager,
      @Nonnull ConfigManager.SpawnConfig spawnConfig) {
    // A null or empty group set gives no group spawn, and the order loop moves on to its next
    // step.
    Set<String> groups = LuckPermsUtil.getGroups(playerRef.getUuid());
    if (groups == null || groups.isEmpty()) {
      return null;
    }

    ConfigManager.GroupSystemConfig groupSystem = EssentialsPlus.getConfigManager().getGroupSystem();
    // With inheritance on, each group the player holds is tried in the order
    // getGroupsSortedByPriority returns, and the first group with a resolvable spawn wins.
    if (spawnConfig.isInheritedGroupSpawns()) {
      for (String groupName : groupSystem.getGroupsSortedByPriority(groups)) {
        ResolutionResult result = tryGroupSpawn(spawnsManager, groupName);
        if (result != null) {
          return result;
        }
      }
      return null;
    }

    // Without inheritance, a non-blank primary group is the only candidate, so if it has no usable
    // spawn the result is null and the highest-priority group is not tried. That group is used
    // only when no primary group is reported.
    String primary = LuckPermsUtil.getPrimaryGroup(playerRef.getUuid());
    if (primary != null && !primary.isBlank()) {
      return tryGroupSpawn(spawnsManager, primary);
    }
    return tryGroupSpawn(spawnsManager, groupSystem.getHighestPriorityGroup(groups));
  }

  @Nullable
  private static ResolutionResult tryGroupSpawn(@Nonnull SpawnsManager spawnsManager, @Nullable String groupName) {
    // A null name yields no result without querying the manager.
    if (groupName == null) {
      return null;
    }
    Spawn spawn = spawnsManager.getGroupSpawn(groupName);
    if (spawn == null) {
      return null;
    }
    World world = getWorldByUuid(spawn.getWorld());
    return world != null ? toResult(world, spawn) : null;
  }

  /**
   * Immutable pairing of the destination world, the teleport transform and the spawn it came from;
   * every result built in this class carries a non-null spawn, although the field allows null.
   */
  public static final class ResolutionResult {
    private final World world;
    private final Transform transform;
    private final Spawn spawn;

    public ResolutionResult(
        @Nonnull World world,
        @Nonnull Transform transform,
        @Nullable Spawn spawn
    ) {
      this.world = world;
      this.transform = transform;
      this.spawn = spawn;
    }

    @Nonnull
    public World getWorld() {
      return world;
    }

    @Nonnull
    public Transform getTransform() {
      return transform;
    }

    @Nullable
    public Spawn getSpawn() {
      return spawn;
    }
  }
}
