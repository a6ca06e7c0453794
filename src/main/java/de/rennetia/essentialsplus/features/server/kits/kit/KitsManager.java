/*
 * Holds the server's kits in an in-memory list that mirrors one indented JSON file per kit in a
 * kits folder. The static load builds a manager from that folder. Later changes go through addKit
 * and removeKit, which update the list and then rewrite or delete files. Lookups ignore case,
 * while file names use each kit's name exactly as stored.
 */
package de.rennetia.essentialsplus.features.server.kits.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class KitsManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Reading and writing share this instance so item stacks take the same custom JSON form both
     * ways, and pretty printing keeps kit files indented.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ItemStack.class, new ItemStackTypeAdapter())
            .create();

    private final File kitsDirectory;
    /**
     * getKit returns the first case-insensitive match in this list, so an earlier kit hides a
     * later one whose name differs only in case.
     */
    private final List<Kit> kits;

    public KitsManager(File kitsDirectory) {
        this.kitsDirectory = kitsDirectory;
        this.kits = new ArrayList<>();
    }

    /**
     * Lädt alle Kits aus dem kits-Verzeichnis
     */
    public static KitsManager load(File pluginDir) {
        File kitsDir = new File(pluginDir, "kits");

        // Erstelle das Verzeichnis, falls es nicht existiert
        if (!kitsDir.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] kits directory not found, creating it at: " + kitsDir.getAbsolutePath());
            kitsDir.mkdirs();
        }

        KitsManager manager = new KitsManager(kitsDir);

        // Lade alle JSON-Dateien im Verzeichnis
        File[] kitFiles = kitsDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (kitFiles != null) {
            for (File kitFile : kitFiles) {
                try (FileReader reader = new FileReader(kitFile)) {
                    Kit kit = GSON.fromJson(reader, Kit.class);
                    // A file that parses but lacks a name is rejected here, so every kit loaded
                    // from disk has a non-null name for the name lookups.
                    if (kit != null && kit.getName() != null) {
                        manager.kits.add(kit);
                        LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded kit: " + kit.getName());
                    } else {
                        LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load kit from " + kitFile.getName() +
                                ": Invalid kit structure (null or missing name)");
                    }
                } catch (IOException e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read kit file " + kitFile.getName() +
                            ": " + e.getMessage());
                } catch (JsonSyntaxException e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse kit file " + kitFile.getName() +
                            ": Invalid JSON syntax - " + e.getMessage());
                } catch (Exception e) {
                    LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading kit from " + kitFile.getName() +
                            ": " + e.getMessage());
                }
            }
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded " + manager.kits.size() + " kit(s)");
        return manager;
    }


    /**
     * Gibt alle geladenen Kits zurück
     */
    public List<Kit> getKits() {
        // Returns the list itself, so changes made through it are not written to disk until a save
        // method runs.
        return kits;
    }

    /**
     * Speichert ein einzelnes Kit in einer separaten JSON-Datei
     */
    public void saveKit(Kit kit) {
        if (kit == null || kit.getName() == null || kit.getName().isEmpty()) {
            LOGGER.at(Level.WARNING).log("[EssentialsPlus] Cannot save kit with null or empty name");
            return;
        }

        // A kit named Starter is written to Starter.json, replacing any existing file of that
        // name.
        File kitFile = new File(kitsDirectory, kit.getName() + ".json");

        try {
            // Stelle sicher, dass das Verzeichnis existiert
            kitsDirectory.mkdirs();

            try (FileWriter writer = new FileWriter(kitFile)) {
                GSON.toJson(kit, writer);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Saved kit: " + kit.getName());
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("Failed to save kit " + kit.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Speichert alle Kits
     */
    public void saveAllKits() {
        for (Kit kit : kits) {
            saveKit(kit);
        }
    }

    /**
     * Findet ein Kit anhand seines Namens
     */
    public Kit getKit(String name) {
        return kits.stream()
                .filter(kit -> kit.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Fügt ein neues Kit hinzu
     */
    public void addKit(Kit kit) {
        // The kit joins the list even if saveKit later refuses it for a missing name, and it then
        // exists only in memory.
        kits.add(kit);
        saveAllKits();
        saveKit(kit);
    }

    /**
     * Entfernt ein Kit anhand seines Namens
     */
    public boolean removeKit(String name) {
        // The match is looked up before removal so the file name uses the stored spelling:
        // removeKit("starter") deletes Starter.json.
        Kit found = getKit(name);
        boolean removed = kits.removeIf(kit -> kit.getName().equalsIgnoreCase(name));
        if (removed) {
            saveAllKits();
            // Lösche die Kit-Datei
            File kitFile = new File(kitsDirectory, found.getName() + ".json");
            if (kitFile.exists()) {
                boolean deleted = kitFile.delete();
                if (deleted) {
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Deleted kit file: " + name + ".json");
                } else {
                    LOGGER.at(Level.WARNING).log("Failed to delete kit file: " + name + ".json");
                }
            }
        }
        return removed;
    }

    /**
     * Prüft, ob ein Kit existiert
     */
    public boolean kitExists(String name) {
        return getKit(name) != null;
    }

    /**
     * Gibt eine Liste aller Kit-Namen zurück
     */
    public List<String> getKitNames() {
        return kits.stream()
                .map(Kit::getName)
                .collect(Collectors.toList());
    }
}
