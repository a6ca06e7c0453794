package de.rennetia.essentialsplus.features.server.kits.kit;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import de.rennetia.essentialsplus.core.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Kit {
    private String version = ConfigManager.CURRENT_VERSION.toString();
    private String name;

    // Cooldown: null or <= 0 = no cooldown, -1 = once only, else cooldown duration in ms
    private Long cooldown;

    // Item containers
    private SerializableItemContainer storage;
    private SerializableItemContainer armor;
    private SerializableItemContainer hotbar;
    private SerializableItemContainer utility;

    // Tracks when each player last claimed this kit (player UUID -> timestamp in ms)
    private Map<String, Long> lastClaimed;

    // Commands to run
    private List<String> runAsServer;
    private List<String> runAsPlayer;

    // No-argument constructor, used for deserialization
    public Kit() {
        this.lastClaimed = new HashMap<>();
        this.runAsServer = new ArrayList<>();
        this.runAsPlayer = new ArrayList<>();
    }

    // Constructor with name, cooldown, and item containers
    public Kit(String name, Long cooldown, SerializableItemContainer storage, SerializableItemContainer armor, SerializableItemContainer hotbar, SerializableItemContainer utility) {
        this.name = name;
        this.cooldown = cooldown;
        this.storage = storage;
        this.armor = armor;
        this.hotbar = hotbar;
        this.utility = utility;
        this.lastClaimed = new HashMap<>();
        this.runAsServer = new ArrayList<>();
        this.runAsPlayer = new ArrayList<>();
    }

    // Getters and setters for name
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Getters and setters for version
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // Getters and setters for cooldown
    public Long getCooldown() {
        return cooldown;
    }

    public void setCooldown(Long cooldown) {
        this.cooldown = cooldown;
    }

    // Getters and setters for storage container
    public SerializableItemContainer getStorage() {
        return storage;
    }

    public void setStorage(SerializableItemContainer storage) {
        this.storage = storage;
    }

    public void setStorage(ItemContainer storage) {
        this.storage = new SerializableItemContainer(storage);
    }

    // Getters and setters for armor container
    public SerializableItemContainer getArmor() {
        return armor;
    }

    public void setArmor(SerializableItemContainer armor) {
        this.armor = armor;
    }

    public void setArmor(ItemContainer armor) {
        this.armor = new SerializableItemContainer(armor);
    }

    // Getters and setters for hotbar container
    public SerializableItemContainer getHotbar() {
        return hotbar;
    }

    public void setHotbar(SerializableItemContainer hotbar) {
        this.hotbar = hotbar;
    }

    public void setHotbar(ItemContainer hotbar) {
        this.hotbar = new SerializableItemContainer(hotbar);
    }

    // Getters and setters for utility container
    public SerializableItemContainer getUtility() {
        return utility;
    }

    public void setUtility(SerializableItemContainer utility) {
        this.utility = utility;
    }

    public void setUtility(ItemContainer utility) {
        this.utility = new SerializableItemContainer(utility);
    }

    // Getters and setters for lastClaimed map
    public Map<String, Long> getLastClaimed() {
        return lastClaimed;
    }

    public void setLastClaimed(Map<String, Long> lastClaimed) {
        this.lastClaimed = lastClaimed;
    }

    // Getters and setters for commands
    public List<String> getRunAsServer() {
        return runAsServer != null ? runAsServer : new ArrayList<>();
    }

    public void setRunAsServer(List<String> runAsServer) {
        this.runAsServer = runAsServer != null ? runAsServer : new ArrayList<>();
    }

    public List<String> getRunAsPlayer() {
        return runAsPlayer != null ? runAsPlayer : new ArrayList<>();
    }

    public void setRunAsPlayer(List<String> runAsPlayer) {
        this.runAsPlayer = runAsPlayer != null ? runAsPlayer : new ArrayList<>();
    }

    // Check if a player can claim this kit
    public boolean canClaim(UUID playerUuid) {
        // One-time only kits
        if (isOneTimeOnly()) {
            return !hasClaimed(playerUuid);
        }

        // No cooldown
        if (cooldown == null || cooldown <= 0) {
            return true;
        }

        // Check if enough time has passed since last claim
        String uuidStr = playerUuid.toString();
        Long lastClaimTime = lastClaimed.get(uuidStr);
        if (lastClaimTime == null) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long timePassed = currentTime - lastClaimTime;
        return timePassed >= cooldown;
    }

    // Get remaining cooldown time in milliseconds
    public long getRemainingCooldown(UUID playerUuid) {
        if (isOneTimeOnly() || cooldown == null || cooldown <= 0) {
            return 0;
        }

        String uuidStr = playerUuid.toString();
        Long lastClaimTime = lastClaimed.get(uuidStr);
        if (lastClaimTime == null) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        long timePassed = currentTime - lastClaimTime;
        long remaining = cooldown - timePassed;
        return Math.max(0, remaining);
    }

    // Mark kit as claimed by player
    public void markAsClaimed(UUID playerUuid) {
        lastClaimed.put(playerUuid.toString(), System.currentTimeMillis());
    }

    // Check if this kit is one-time only
    public boolean isOneTimeOnly() {
        return cooldown != null && cooldown == -1;
    }

    // Check if player has claimed this kit
    public boolean hasClaimed(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        return lastClaimed.containsKey(playerUuid.toString());
    }
}
