package de.rennetia.essentialsplus.features.teleportation.back;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.World;

import de.rennetia.essentialsplus.common.utils.player.PlayerUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Manages last locations for players to support the /back command.
 * Tracks where players were before teleporting or warping.
 * <p>
 * Stores one location per {@link BackLocationType} for each player. Besides the type being saved,
 * every save also updates:
 * <ul>
 *   <li><b>LAST</b>: The most recent location before any move</li>
 *   <li><b>WORLD</b>: The last location in a different world than the target one</li>
 *   <li><b>TELEPORT</b>: The last location before a teleport-type move</li>
 * </ul>
 * </p>
 */
public class BackManager {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  private final Map<UUID, Map<BackLocationType, BackLocation>> playerLocations = new HashMap<>();

  /**
   * Saves a last location for a player before teleportation.
   * Automatically determines which location types to update based on the move type.
   *
   * @param playerUuid The player's UUID
   * @param type       The type of location being saved (HOME, WARP, TELEPORT, etc.)
   * @param fromWorld  The world the player is leaving
   * @param fromPos    The position the player is leaving from
   * @param toWorld    The world the player is going to (for world change detection)
   * @param toPos      The position the player is going to
   * @param fromRotation The rotation the player is facing while leaving
   * @param rotation The rotation the player is facing when teleporting
   */
  public void saveLastLocation(
      @Nonnull UUID playerUuid,
      @Nonnull BackLocationType type,
      @Nonnull World fromWorld,
      @Nonnull Vector3d fromPos,
      @Nonnull Rotation3f fromRotation,
      @Nonnull World toWorld,
      @Nonnull Vector3d toPos,
      @Nonnull Rotation3f rotation
  ){
    if(permissionUpdateRequired(playerUuid)) {
      PlayerUtils.sendToOps(
              "The back locacation of one player has been saved without the new essentialsplus.back.save Permission." +
              "The permission <white>essentialsplus.back.save.*</white> is required since version 1.14.0." +
              "Players with the permission <white>essentialsplus.back.self</white> will also need the new <white>essentialsplus.back.save.*</white> permission." +
              "Please visit the changelog: <url:https://changelog.example/hytale/essentials-plus/changelog.html#version-1-10-0>https://changelog.example/hytale/essentials-plus/changelog.html#version-1-10-0</url>"
      );
    } else {
      final var perm = "essentialsplus.back.save." + type.name().toLowerCase();

      if (!PermissionsModule.get().hasPermission(playerUuid, perm)) {
        return;
      }
    }

    final var locations = playerLocations.computeIfAbsent(playerUuid, k -> new EnumMap<>(BackLocationType.class));
    final BackLocation location = new BackLocation(fromWorld, new Vector3d(fromPos), new Rotation3f(fromRotation));
    final BackLocation targetPosition;

    if(type == BackLocationType.HOME || type == BackLocationType.WARP || type == BackLocationType.SPAWN) {
      //Home, warp and spawn store the destination
      targetPosition = new BackLocation(toWorld, new Vector3d(toPos), new Rotation3f(rotation));
    } else {
      //Other types store the origin
      targetPosition = location;
    }

    locations.put(type, targetPosition);
    locations.put(BackLocationType.LAST, location);

    //World changed: remember the location in the previous world
    if(fromWorld != null && toWorld != null && !fromWorld.getWorldConfig().getUuid().equals(toWorld.getWorldConfig().getUuid())){
      locations.put(BackLocationType.WORLD, location);
    }

    if(type.isTeleportType()){
      locations.put(BackLocationType.TELEPORT, location);
    }
  }

  boolean permissionUpdateRequired(UUID playerUuid) {
    return PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.self") &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.HOME.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.DEATH.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.SPAWN.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.WARP.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.TPA.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.TELEPORT.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.WORLD.toString().toLowerCase()) &&
            !PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.back.save." + BackLocationType.BACK.toString().toLowerCase());
  }

  /**
   * Gets the most recent last location of a player (LAST type).
   *
   * @param playerUuid The player's UUID
   * @return The last location, or null if none exists
   */
  @Nullable
  public BackLocation getLastLocation(@Nonnull UUID playerUuid) {
    return getLastLocation(playerUuid, BackLocationType.LAST);
  }

  /**
   * Gets a specific type of last location of a player.
   *
   * @param playerUuid The player's UUID
   * @param type       The type of location to retrieve
   * @return The location, or null if none exists
   */
  @Nullable
  public BackLocation getLastLocation(@Nonnull UUID playerUuid, @Nonnull BackLocationType type) {
    Map<BackLocationType, BackLocation> locations = playerLocations.get(playerUuid);
    if (locations == null) {
      return null;
    }
    return locations.get(type);
  }

  /**
   * Removes the last location data for a player.
   *
   * @param playerUuid The player's UUID
   */
  public void clearLastLocation(@Nonnull UUID playerUuid) {
    playerLocations.remove(playerUuid);
  }

  /**
   * Removes a specific type of last location for a player.
   *
   * @param playerUuid The player's UUID
   * @param type       The type of location to remove
   */
  public void clearLastLocation(@Nonnull UUID playerUuid, @Nonnull BackLocationType type) {
    Map<BackLocationType, BackLocation> locations = playerLocations.get(playerUuid);
    if (locations != null) {
      locations.remove(type);
    }
  }

  /**
   * Checks if a player has a LAST location.
   *
   * @param playerUuid The player's UUID
   * @return true if a last location exists
   */
  public boolean hasLastLocation(@Nonnull UUID playerUuid) {
    return hasLastLocation(playerUuid, BackLocationType.LAST);
  }

  /**
   * Checks if a player has a specific type of last location.
   *
   * @param playerUuid The player's UUID
   * @param type       The type of location to check
   * @return true if the location exists
   */
  public boolean hasLastLocation(@Nonnull UUID playerUuid, @Nonnull BackLocationType type) {
    Map<BackLocationType, BackLocation> locations = playerLocations.get(playerUuid);
    return locations != null && locations.containsKey(type);
  }

  /**
   * Gets all saved locations for a player.
   *
   * @param playerUuid The player's UUID
   * @return Map of all saved locations by type
   */
  @Nonnull
  public Map<BackLocationType, BackLocation> getAllLocations(@Nonnull UUID playerUuid) {
    Map<BackLocationType, BackLocation> locations = playerLocations.get(playerUuid);
    return locations != null ? new EnumMap<>(locations) : new EnumMap<>(BackLocationType.class);
  }
  /**
   * Represents different types of last locations tracked by the system.
   */
  public enum BackLocationType {

    /**
     * Location before teleporting home (/home)
     */
    HOME(true),

    /**
     * Location when entering a bed
     */
    BED(false),

    /**
     * Position where a player died
     */
    DEATH(false),

    /**
     * Location before teleporting to spawn (/spawn)
     */
    SPAWN(true),

    /**
     * Location before changing worlds
     */
    WORLD(false),

    /**
     * Location before warping (/warp)
     */
    WARP(true),

    /**
     * Location before accepting a tpa request
     */
    TPA(true),

    /**
     * Location saved for a /back teleport
     */
    BACK(true),

    /**
     * Location before using a portal
     */
    PORTAL(false),

    /**
     * Location before any teleport-type move
     */
    TELEPORT(true),

    /**
     * Location before any move (most recent)
     */
    LAST(false);

    private final boolean isTeleportType;

    BackLocationType(boolean isTeleportType) {
      this.isTeleportType = isTeleportType;
    }

    public boolean isTeleportType() {
      return isTeleportType;
    }

    public boolean isMetaType() {
      return this == TELEPORT || this == LAST;
    }
  }

  /**
   * Represents a player's last location.
   */
  public static class BackLocation {
    private final World world;
    private final Vector3d position;

    private final Rotation3f rotation;

    public BackLocation(@Nonnull World world, @Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
      this.world = world;
      this.position = position;
      this.rotation = rotation;
    }

    public World getWorld() {
      return world;
    }

    public Vector3d getPosition() {
      return position;
    }

    public Rotation3f getRotation() { return rotation; }
  }
}
