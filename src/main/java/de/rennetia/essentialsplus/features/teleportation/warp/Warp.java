package de.rennetia.essentialsplus.features.teleportation.warp;

import com.hypixel.hytale.math.vector.Rotation3f;

import java.util.UUID;

import org.joml.Vector3d;

/**
 * Domain model for a warp in the warp system.
 * Represents a named teleport location in the world.
 * 
 * Stored in warps.json in the plugin directory.
 * 
 * Supports multi-server networks:
 * - serverUuid: Optional, identifies which server this warp belongs to
 * - order: Display/processing order (default 0)
 */
public class Warp {
    
    /** Unique warp name (e.g., "spawn", "shop") - used as display name */
    private String name;
    
    /** World position (x, y, z) */
    private Vector3d position;
    
    /** World rotation (pitch, yaw, roll) */
    private Rotation3f rotation;
    
    /** Target world UUID */
    private UUID world;
    
    /** Optional: Server UUID if this warp is server-specific (for multi-server networks) */
    private String serverUuid;
    
    /** Display and processing order */
    private int order;
    
    // Empty constructor for Gson
    public Warp() {
    }
    
    /**
     * Creates a new warp.
     * 
     * @param name Unique warp name (also used as display name)
     * @param position World position (x, y, z)
     * @param rotation World rotation (pitch, yaw, roll)
     * @param world Target world UUID
     */
    public Warp(String name, Vector3d position, Rotation3f rotation, UUID world) {
        this(name, position, rotation, world, 0);
    }
    
    /**
     * Creates a new warp with order.
     * 
     * @param name Unique warp name (also used as display name)
     * @param position World position (x, y, z)
     * @param rotation World rotation (pitch, yaw, roll)
     * @param world Target world UUID
     * @param order Display and processing order
     */
    public Warp(String name, Vector3d position, Rotation3f rotation, UUID world, int order) {
        this.name = name;
        this.position = position;
        this.rotation = rotation;
        this.world = world;
        this.serverUuid = null;
        this.order = order;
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
    
    /**
     * Gets the server UUID this warp belongs to.
     * 
     * @return Server UUID or null if not set
     */
    public String getServerUuid() {
        return serverUuid;
    }
    
    /**
     * Sets the server UUID this warp belongs to.
     * 
     * @param serverUuid Server UUID or null
     */
    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }
    
    /**
     * Gets the display and processing order.
     * 
     * @return Order value (default 0)
     */
    public int getOrder() {
        return order;
    }
    
    /**
     * Sets the display and processing order.
     * 
     * @param order Order value
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * @deprecated Use {@link #getOrder()} instead
     */
    @Deprecated
    public int getPriority() {
        return getOrder();
    }
    
    /**
     * @deprecated Use {@link #setOrder(int)} instead
     */
    @Deprecated
    public void setPriority(int priority) {
        setOrder(priority);
    }
}
