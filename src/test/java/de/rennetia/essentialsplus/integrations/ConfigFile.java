package de.rennetia.essentialsplus.integrations;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** The plug-in's config.json in a run folder, read and edited as an operator would before a reload or restart. */
final class ConfigFile {

    private ConfigFile() {
    }

    static JsonObject read(Path runDir) throws IOException {
        return JsonParser.parseString(Files.readString(path(runDir))).getAsJsonObject();
    }

    static void edit(Path runDir, Consumer<JsonObject> change) throws IOException {
        JsonObject config = read(runDir);
        change.accept(config);
        Files.writeString(path(runDir), new GsonBuilder().setPrettyPrinting().create().toJson(config));
    }

    static Path dataDir(Path runDir) {
        return runDir.resolve("mods/Rennetia_EssentialsPlus");
    }

    private static Path path(Path runDir) {
        return dataDir(runDir).resolve("config.json");
    }
}
