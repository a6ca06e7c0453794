/*
 * Mutable record of a saved spawn point: position, facing, the world UUID it belongs to, its
 * SpawnType, and an optional group and server id. Setters overwrite their field directly, except
 * that assigning a non-blank group also retypes the spawn as GROUP.
 */
package de.rennetia.essentialsplus.features.teleportation.spawn;

import com.hypixel.hytale.math.vector.Rotation3f;

import java.util.UUID;

import org.joml.Vector3d;

public class Spawn {
  @Deprecated
  private Boolean mainSpawn; // Legacy field
  private Vector3d position;
  private Rotation3f rotation;
  private UUID world;
  private String serverUuid;
  private SpawnType type;
  private String group;

  public Spawn() {

  }

  public Spawn(Vector3d position, Rotation3f rotation, UUID world, SpawnType type) {
    this.position = position;
    this.rotation = rotation;
    this.world = world;
    // Server id and group start unset, and a group assigned later through setGroup also changes
    // the type.
    this.serverUuid = null;
    this.type = type;
    this.group = null;
  }

  public Vector3d getPosition() {
    return position;
  }

  public void setPosition(Vector3d position) {
    this.position = position;
  }

  public Rotation3f getRotation() {
    return rotation;
  }

  public void setRotation(Rotation3f rotation) {
    this.rotation = rotation;
  }

  public UUID getWorld() {
    return world;
  }

  public void setWorld(UUID world) {
    this.world = world;
  }

  public String getServerUuid() {
    return serverUuid;
  }

  public void setServerUuid(String serverUuid) {
    this.serverUuid = serverUuid;
  }

  @Deprecated
  public boolean isMainSpawn() {
    // Null and FALSE both read as false, so a legacy flag that was never set counts as not main.
    return Boolean.TRUE.equals(mainSpawn);
  }

  @Deprecated
  public void setMainSpawn(Boolean mainSpawn) {
    this.mainSpawn = mainSpawn;
  }

  public SpawnType getType() {
    return type;
  }

  public void setType(SpawnType type) {
    this.type = type;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
    // Only a non-blank group forces GROUP; setting the group to null or blank leaves the previous
    // type in place.
    if (group != null && !group.isBlank()) {
      this.type = SpawnType.GROUP;
    }
  }
}
