/*
 * Loads translation files from a plugin's languages directory into one static in-memory map and
 * answers key lookups from it. The constructor fixes the directory path and then runs
 * synchronization before loading. During synchronization, bundled classpath files are copied out
 * when absent, or handed with a temp copy to LanguageFileManager when present. An override file is
 * also created or validated against the default file. Lookups try override, then the requested
 * language, then the default. All state is static, so a new instance or a reload changes what
 * every caller sees.
 */
package de.rennetia.essentialsplus.core.languages;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class Languages {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String DEFAULT_LANGUAGE = "en-US";
    public static final String OVERRIDE_LANGUAGE = "override";

    private static final Path RESOURCES_LANGUAGE_PATH = Paths.get("src", "main", "resources", "languages");
    /**
     * Maps a language code to that language's key-to-text map, with the override file stored under
     * the code "override". The map is rebuilt on load, and getMessage reads it concurrently.
     */
    private static final Map<String, Map<String, String>> TRANSLATIONS = new ConcurrentHashMap<>();
    /**
     * Set only by the constructor; every static helper resolves files against it, so a Languages
     * instance must be built before synchronizing or reloading.
     */
    private static Path MOD_LANGUAGE_PATH;

    public Languages(File pluginDir) {
        File languagesDir = new File(pluginDir, "languages");

        if (!languagesDir.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] languages directory not found, creating it at: " + languagesDir.getAbsolutePath());
            languagesDir.mkdirs();
        }

        // Must be assigned before initializeTranslations, because synchronization and loading both
        // resolve paths against it.
        MOD_LANGUAGE_PATH = languagesDir.toPath();
        initializeTranslations();
    }

    /**
     * For key "greet" and "de-DE", an override entry wins; otherwise de-DE is tried, then en-US.
     * If all miss, a warning is logged and a placeholder is returned. languageCode must not be
     * null, since ConcurrentHashMap.get rejects null keys.
     */
    public static String getMessage(String key, String languageCode) {
        if (key == null || key.isEmpty()) {
            return "";
        }

        Map<String, String> overrideTranslations = TRANSLATIONS.get(OVERRIDE_LANGUAGE);
        if (overrideTranslations != null) {
            String overrideTranslation = overrideTranslations.get(key);
            if (overrideTranslation != null) {
                return overrideTranslation;
            }
        }

        Map<String, String> languageTranslations = TRANSLATIONS.get(languageCode);
        if (languageTranslations != null) {
            String translation = languageTranslations.get(key);
            if (translation != null) {
                return translation;
            }
        }

        // Skips a second lookup in the same map when the requested language already is the
        // default.
        if (!languageCode.equals(DEFAULT_LANGUAGE)) {
            Map<String, String> defaultTranslations = TRANSLATIONS.get(DEFAULT_LANGUAGE);
            if (defaultTranslations != null) {
                String translation = defaultTranslations.get(key);
                if (translation != null) {
                    return translation;
                }
            }
        }

        LOGGER.at(Level.WARNING).log("[EssentialsPlus] Translation key not found: %s (language: %s)", key, languageCode);
        // Returns visible placeholder text rather than null, so callers can always use the result
        // directly.
        return "Language id '" + key + "' not found";
    }

    public static String getMessage(String key) {
        return getMessage(key, DEFAULT_LANGUAGE);
    }

    private static void synchronizeLanguageFiles() {
        try {
            if (!Files.exists(MOD_LANGUAGE_PATH)) {
                Files.createDirectories(MOD_LANGUAGE_PATH);
            }

            // Each file is extracted in its own try, so one failed resource is logged and the rest
            // still proceed.
            String[] languageFiles = {
                DEFAULT_LANGUAGE + ".lang",
                "de-DE.lang",
                "es-ES.lang",
                "fr-FR.lang",
                "pt-BR.lang",
                "tr-TR.lang"
            };

            for (String fileName : languageFiles) {
                try {
                    extractLanguageFileFromJar(fileName);
                } catch (IOException e) {
                    LOGGER.at(Level.WARNING).withCause(e).log("[EssentialsPlus] Failed to extract language file: %s", fileName);
                }
            }

            // Runs after the standard files, so en-US.lang is already on disk when the override is
            // validated against it.
            handleOverrideLang();

        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to synchronize language files");
        }
    }

    private static void handleOverrideLang() {
        try {
            Path overridePath = MOD_LANGUAGE_PATH.resolve(OVERRIDE_LANGUAGE + ".lang");

            // On first run, the override file is copied from the classpath. Afterwards it is only
            // validated against en-US, never merged with the bundled override.
            if (!Files.exists(overridePath)) {
                extractLanguageFileFromJar(OVERRIDE_LANGUAGE + ".lang");
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Created override.lang file");
            } else {
                Path enUsPath = MOD_LANGUAGE_PATH.resolve(DEFAULT_LANGUAGE + ".lang");

                if (Files.exists(enUsPath)) {
                    LanguageFileManager.validateAgainstReference(overridePath, enUsPath);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Validated override.lang against " + DEFAULT_LANGUAGE + ".lang");
                }
            }
        } catch (IOException e) {
            LOGGER.at(Level.WARNING).withCause(e).log("[EssentialsPlus] Failed to handle override.lang file");
        }
    }

    private static void extractLanguageFileFromJar(String fileName) throws IOException {
        String resourcePath = "languages/" + fileName;
        Path targetPath = MOD_LANGUAGE_PATH.resolve(fileName);

        try (InputStream inputStream = Languages.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Language file not found in JAR: %s", resourcePath);
                return;
            }

            // An existing file is never overwritten here. The bundled copy goes to a temp file so
            // LanguageFileManager can work with two paths, and the finally block deletes the temp
            // file even if that step throws.
            if (Files.exists(targetPath)) {
                Path tempPath = Files.createTempFile("lang-", ".tmp");
                try {
                    Files.copy(inputStream, tempPath, StandardCopyOption.REPLACE_EXISTING);
                    LanguageFileManager.addNewKeysToFile(tempPath, targetPath);
                    LOGGER.at(Level.INFO).log("[EssentialsPlus] Updated language file with new keys: %s", fileName);
                } finally {
                    Files.deleteIfExists(tempPath);
                }
            } else {
                Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Created language file: %s", fileName);
            }
        }
    }

    public static Set<String> getAvailableLanguages() {
        // Returns the live key set of the shared map, which includes "override" alongside real
        // language codes.
        return TRANSLATIONS.keySet();
    }

    public static boolean isLanguageAvailable(String languageCode) {
        return TRANSLATIONS.containsKey(languageCode);
    }

    private void initializeTranslations() {
        try {
            // Synchronization must come first, so files just extracted or updated are the ones
            // loaded.
            synchronizeLanguageFiles();
            loadAllLanguageFilesIntoRAM();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Successfully initialized %d language(s)", TRANSLATIONS.size());

        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to initialize translations");
        }
    }

    private void loadAllLanguageFilesIntoRAM() {
        try {
            if (!Files.exists(MOD_LANGUAGE_PATH)) {
                LOGGER.at(Level.WARNING).log("[EssentialsPlus] Mod language path does not exist: %s", MOD_LANGUAGE_PATH);
                return;
            }

            // The new map is built before the old one is cleared, so if loading throws, the
            // previous translations stay in place.
            Map<String, Map<String, String>> languages = LanguageFileManager.loadAllLanguages(MOD_LANGUAGE_PATH);
            TRANSLATIONS.clear();
            TRANSLATIONS.putAll(languages);

            for (Map.Entry<String, Map<String, String>> entry : languages.entrySet()) {
                String languageCode = entry.getKey();
                int translationCount = entry.getValue().size();
                LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded language %s with %d translations", languageCode, translationCount);
            }

        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to load language files");
        }
    }

    /**
     * Repeats the construction sequence against the directory set by the most recently constructed
     * instance.
     */
    public void reloadLanguageFiles() {
        try {
            synchronizeLanguageFiles();
            loadAllLanguageFilesIntoRAM();
            LOGGER.at(Level.INFO).log("[EssentialsPlus] Language files reloaded successfully");
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[EssentialsPlus] Failed to reload language files");
        }
    }
}
