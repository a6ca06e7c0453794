/*
 * Holds one saved home as a mutable bean: an owner UUID, a name, a position and head rotation, a
 * world UUID, a server identifier and an integer order, each with a getter and setter. The
 * deprecated priority accessors read and write the same order field, so the two names always
 * agree.
 */
package de.rennetia.essentialsplus.features.player.home;

import com.hypixel.hytale.math.vector.Rotation3f;

import java.util.UUID;

import org.joml.Vector3d;

public class Home {
    /**
     * Owner UUID: CommandSetHome fills it with the player's UUID, so it names who owns the home
     * rather than the home itself.
     */
    private UUID uuid;
    private String name;
    private Vector3d position;
    private Rotation3f rotation;
    private UUID world;
    private String serverUuid;
    /**
     * Sort position among a player's homes; it stays 0 unless the six-argument constructor or
     * setOrder supplies another value.
     */
    private int order;

    // Standard Constructor for Gson!
    public Home() {}

    public Home(UUID uuid, String name, Vector3d position, Rotation3f rotation, UUID world) {
        this(uuid, name, position, rotation, world, 0);
    }

    /**
     * Stores the given position and rotation references as they are, which is why CommandSetHome
     * passes freshly built objects rather than the player's live components.
     */
    public Home(UUID uuid, String name, Vector3d position, Rotation3f rotation, UUID world, int order) {
        this.uuid = uuid;
        this.name = name;
        this.position = position;
        this.rotation = rotation;
        this.world = world;
        this.serverUuid = null; // Will be set by CommandSetHome
        this.order = order;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * @deprecated Use getOrder() instead.
     */
    @Deprecated
    public int getPriority() {
        return getOrder();
    }

    /**
     * @deprecated Use setOrder() instead.
     */
    @Deprecated
    public void setPriority(int priority) {
        setOrder(priority);
    }
}
