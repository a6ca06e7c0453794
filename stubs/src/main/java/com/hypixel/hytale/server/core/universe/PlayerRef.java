// Stand-in for the Hytale server API (com.hypixel.hytale…): long-lived handle of an online player, usable from any
// thread; also the PlayerRef component of the player's entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);
    private final String username;
    private final UUID uuid;
    private final PacketHandler packetHandler;
    private volatile Transform transform;
    private volatile UUID worldUuid;
    private volatile Ref<EntityStore> reference;
    private volatile boolean valid = true;

    // Internal: the UUID is derived from the name, the same every run.
    public PlayerRef(String username, PacketHandler packetHandler) {
        this.username = username;
        this.uuid = uuidOf(username);
        this.packetHandler = packetHandler;
    }

    // Internal: the UUID a player name gets.
    public static UUID uuidOf(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getLanguage() {
        return "en-US";
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Transform getTransform() {
        return transform;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public boolean isValid() {
        return valid;
    }

    public <T> T getComponentConcurrent(ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = reference;
        return ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, type);
    }

    @Override
    public boolean hasPermission(String permission) {
        return PermissionsModule.get().hasPermission(uuid, permission);
    }

    @Override
    public void sendMessage(Message message) {
        standin.Output.print(username, message.getPlainText());
    }

    // Internal.
    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    // Internal.
    public void setWorldUuid(UUID worldUuid) {
        this.worldUuid = worldUuid;
    }

    // Internal.
    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    // Internal: the player went offline.
    public void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "PlayerRef{" + username + "}";
    }
}
