package de.rennetia.essentialsplus.features.server.worldborder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Verwaltet World Borders für verschiedene Welten.
 * Lädt und speichert Border-Konfigurationen, prüft Collisions und Schaden.
 */
public class WorldBorderManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String BORDERS_FILE = "worldborders.json";

    private final Path dataFolder;
    private final Map<String, WorldBorder> borders; // worldName -> WorldBorder
    private final Map<UUID, Long> lastWarningTimes; // playerUuid -> timestamp (für Warning-Cooldown)
    private final Map<UUID, Vector3d> lastSafePositions; // playerUuid -> letzte sichere Position
    private final ScheduledExecutorService damageScheduler; // Scheduler für konstante Schaden-Anwendung
    private final Gson gson;

    public WorldBorderManager(@Nonnull Path dataFolder) {
        this.dataFolder = dataFolder;
        this.borders = new ConcurrentHashMap<>();
        this.lastWarningTimes = new ConcurrentHashMap<>();
        this.lastSafePositions = new ConcurrentHashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        loadBorders();

        // Initialisiere Damage-Scheduler
        this.damageScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "EssentialsPlus-WorldBorderDamage");
            thread.setDaemon(true);
            return thread;
        });

        // Starte Damage-Task: konstanter Schaden außerhalb der WorldBorder
        damageScheduler.scheduleAtFixedRate(this::tickDamage, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Lädt alle WorldBorders aus der JSON-Datei.
     */
    public void loadBorders() {
        borders.clear();
        Path bordersFile = dataFolder.resolve(BORDERS_FILE);

        if (!Files.exists(bordersFile)) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] " + BORDERS_FILE + " not found, creating empty file.");
            saveBorders();
            return;
        }

        try (Reader reader = new FileReader(bordersFile.toFile())) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            for (String worldName : root.keySet()) {
                JsonObject borderObj = root.getAsJsonObject(worldName);
                WorldBorder border = deserializeBorder(worldName, borderObj);
                if (border != null) {
                    borders.put(worldName, border);
                }
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded " + borders.size() + " world borders.");
        } catch (Exception e) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Failed to load " + BORDERS_FILE + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Speichert alle WorldBorders in die JSON-Datei.
     */
    public void saveBorders() {
        try {
            if (!Files.exists(dataFolder)) {
                Files.createDirectories(dataFolder);
            }

            JsonObject root = new JsonObject();

            for (Map.Entry<String, WorldBorder> entry : borders.entrySet()) {
                JsonObject borderObj = serializeBorder(entry.getValue());
                root.add(entry.getKey(), borderObj);
            }

            Path bordersFile = dataFolder.resolve(BORDERS_FILE);
            try (Writer writer = new FileWriter(bordersFile.toFile())) {
                gson.toJson(root, writer);
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved " + borders.size() + " world borders.");
        } catch (Exception e) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Failed to save " + BORDERS_FILE + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serialisiert eine WorldBorder in ein JsonObject.
     *
     * @param border Die zu serialisierende Border
     * @return Das JsonObject
     */
    @Nonnull
    private JsonObject serializeBorder(@Nonnull WorldBorder border) {
        JsonObject obj = new JsonObject();

        obj.addProperty("shape", border.getShape().name());
        obj.addProperty("enforcementMode", border.getEnforcementMode().name());
        obj.addProperty("warningDistance", EssentialsPlus.getConfigManager().getWorldBorderConfig().getWarningDistance());

        if (border instanceof RoundWorldBorder round) {
            JsonObject config = new JsonObject();
            config.addProperty("centerX", round.getCenterX());
            config.addProperty("centerZ", round.getCenterZ());
            config.addProperty("radius", round.getRadius());
            obj.add("roundConfig", config);
        } else if (border instanceof SquareWorldBorder square) {
            JsonObject config = new JsonObject();
            config.addProperty("minX", square.getMinX());
            config.addProperty("maxX", square.getMaxX());
            config.addProperty("minZ", square.getMinZ());
            config.addProperty("maxZ", square.getMaxZ());
            obj.add("squareConfig", config);
        }

        return obj;
    }

    /**
     * Deserialisiert ein WorldBorder aus einem JsonObject.
     *
     * @param worldName Der Weltname
     * @param obj       Das JSON-Objekt
     * @return Die WorldBorder oder null bei Fehler
     */
    @Nullable
    private WorldBorder deserializeBorder(@Nonnull String worldName, @Nonnull JsonObject obj) {
        try {
            BorderShape shape = BorderShape.fromString(obj.get("shape").getAsString());
            EnforcementMode mode = EnforcementMode.fromString(obj.get("enforcementMode").getAsString());
            double warningDistance = obj.get("warningDistance").getAsDouble();

            if (shape == null || mode == null) {
                return null;
            }

            if (shape == BorderShape.ROUND) {
                JsonObject config = obj.getAsJsonObject("roundConfig");
                double centerX = config.get("centerX").getAsDouble();
                double centerZ = config.get("centerZ").getAsDouble();
                double radius = config.get("radius").getAsDouble();

                return new RoundWorldBorder(worldName, centerX, centerZ, radius, mode);
            } else if (shape == BorderShape.SQUARE) {
                JsonObject config = obj.getAsJsonObject("squareConfig");
                double minX = config.get("minX").getAsDouble();
                double maxX = config.get("maxX").getAsDouble();
                double minZ = config.get("minZ").getAsDouble();
                double maxZ = config.get("maxZ").getAsDouble();

                return new SquareWorldBorder(worldName, minX, maxX, minZ, maxZ, mode);
            }
        } catch (Exception e) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Failed to deserialize border for world " + worldName + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Holt die WorldBorder für eine Welt.
     *
     * @param worldName Der Weltname
     * @return Die WorldBorder oder null
     */
    @Nullable
    public WorldBorder getBorder(@Nonnull String worldName) {
        return borders.get(worldName);
    }

    /**
     * Gibt alle WorldBorders zurück.
     *
     * @return Nicht veränderbare Map aller Borders
     */
    @Nonnull
    public Map<String, WorldBorder> getAllBorders() {
        return Collections.unmodifiableMap(borders);
    }

    /**
     * Fügt eine WorldBorder hinzu oder aktualisiert sie.
     *
     * @param border Die WorldBorder
     */
    public void setBorder(@Nonnull WorldBorder border) {
        borders.put(border.getWorldName(), border);
        saveBorders();
    }

    /**
     * Entfernt eine WorldBorder.
     *
     * @param worldName Der Weltname
     * @return true wenn erfolgreich entfernt
     */
    public boolean removeBorder(@Nonnull String worldName) {
        WorldBorder removed = borders.remove(worldName);
        if (removed != null) {
            saveBorders();
            return true;
        }
        return false;
    }

    /**
     * Prüft ob eine Position innerhalb der WorldBorder liegt.
     *
     * @param worldName Der Weltname
     * @param x X-Position
     * @param z Z-Position
     * @return true wenn innerhalb oder keine Border existiert
     */
    public boolean isInsideBorder(@Nonnull String worldName, double x, double z) {
        WorldBorder border = borders.get(worldName);
        return border == null || border.isInside(x, z);
    }

    /**
     * No-Op: Schaden wird jetzt konstant angewendet.
     *
     * @param playerUuid UUID des Spielers (ignoriert)
     * @deprecated Schaden wird jetzt konstant über den Scheduler angewendet
     */
    @Deprecated
    public void recordDamage(@Nonnull UUID playerUuid) {
        // No-op: Damage wird jetzt konstant angewendet
    }

    /**
     * Tickt alle Spieler in Welten mit DAMAGE-Border und wendet Schaden an, wenn außerhalb der Border.
     * Wird vom Scheduler alle Sekunde aufgerufen.
     */
    private void tickDamage() {
        try {
            // Iteriere über alle Borders
            for (Map.Entry<String, WorldBorder> entry : borders.entrySet()) {
                String worldName = entry.getKey();
                WorldBorder border = entry.getValue();

                // Nur DAMAGE-Modus wird hier verarbeitet
                if (border.getEnforcementMode() != EnforcementMode.DAMAGE) {
                    continue;
                }

                // Hole die Welt
                World world = Universe.get().getWorlds().get(worldName);
                if (world == null) {
                    continue;
                }

                // Iteriere über alle Spieler in dieser Welt
                for (PlayerRef playerRef : world.getPlayerRefs()) {
                    UUID playerUuid = playerRef.getUuid();

                    // Prüfe Permission: Spieler mit Bypass-Permission überspringen
                    if (PermissionsModule.get().hasPermission(playerUuid, "essentialsplus.worldborder.bypass")) {
                        continue;
                    }

                    // Hole Spieler-Entity im Welt-Thread
                    world.execute(() -> {
                        Ref<EntityStore> ref = playerRef.getReference();
                        if (ref == null || !ref.isValid()) {
                            return;
                        }

                        Store<EntityStore> store = ref.getStore();
                        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                        if (transform == null) {
                            return;
                        }

                        double x = transform.getPosition().x;
                        double z = transform.getPosition().z;

                        // Prüfe ob außerhalb der Border
                        if (border.isInside(x, z)) {
                            // Player ist sicher, keine Aktion nötig
                            return;
                        }

                        // Spieler ist außerhalb → Wende Schaden an
                        EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
                        if (statMap == null) {
                            return;
                        }

                        EntityStatValue healthStat = statMap.get(DefaultEntityStatTypes.getHealth());
                        if (healthStat == null) {
                            return;
                        }

                        // Berechne Schaden (Standard: 1 HP pro Tick)
                        float damageAmount = 1.0f;
                        float newHealth = Math.max(0, healthStat.get() - damageAmount);
                        statMap.setStatValue(DefaultEntityStatTypes.getHealth(), newHealth);

                        // Zeige Warnung, wenn der Warning-Cooldown abgelaufen ist
                        if (shouldShowWarning(playerUuid)) {
                            MessageUtils.sendTranslated(playerRef, "essentialsplus.worldborder.damage",
                                Map.of("{damage}", String.format("%.1f", damageAmount)));
                            recordWarning(playerUuid);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Error in WorldBorder damage tick: " + e.getMessage());
        }
    }

    /**
     * Registriert eine Warnung für einen Spieler.
     *
     * @param playerUuid UUID des Spielers
     */
    public void recordWarning(@Nonnull UUID playerUuid) {
        lastWarningTimes.put(playerUuid, System.currentTimeMillis());
    }

    /**
     * Prüft ob Warnung gezeigt werden sollte (keine Warnung in den letzten 5 Sekunden).
     *
     * @param playerUuid UUID des Spielers
     * @return true wenn Warnung gezeigt werden kann
     */
    public boolean shouldShowWarning(@Nonnull UUID playerUuid) {
        Long lastTime = lastWarningTimes.get(playerUuid);
        if (lastTime == null) {
            return true;
        }
        return System.currentTimeMillis() - lastTime >= 5000; // 5 Sekunden Cooldown
    }

    /**
     * Speichert die letzte sichere Position eines Spielers.
     *
     * @param playerUuid UUID des Spielers
     * @param safePosition Die sichere Position
     */
    public void recordSafePosition(@Nonnull UUID playerUuid, @Nonnull org.joml.Vector3d safePosition) {
        lastSafePositions.put(playerUuid, new org.joml.Vector3d(safePosition.x, safePosition.y, safePosition.z));
    }

    /**
     * Holt die letzte sichere Position eines Spielers.
     *
     * @param playerUuid UUID des Spielers
     * @return Die letzte sichere Position oder null
     */
    @Nullable
    public org.joml.Vector3d getLastSafePosition(@Nonnull UUID playerUuid) {
        return lastSafePositions.get(playerUuid);
    }

    /**
     * Löscht die letzte sichere Position eines Spielers.
     *
     * @param playerUuid UUID des Spielers
     */
    public void clearSafePosition(@Nonnull UUID playerUuid) {
        lastSafePositions.remove(playerUuid);
    }

    /**
     * Entfernt gespeicherte Warnings und Positionen eines Spielers.
     *
     * @param playerUuid UUID des Spielers
     */
    public void cleanup(@Nonnull UUID playerUuid) {
        lastWarningTimes.remove(playerUuid);
        lastSafePositions.remove(playerUuid);
    }

    /**
     * Beendet den Damage-Scheduler sofort.
     */
    public void shutdown() {
        if (damageScheduler != null && !damageScheduler.isShutdown()) {
            damageScheduler.shutdownNow();
        }
    }
}
