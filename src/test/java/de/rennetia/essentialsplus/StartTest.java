/*
 * Checks a first start with nothing changed: what a player without permissions sees from
 * /essentialsplus, the override.lang file written to the data folder and its effect after a
 * reload, and that every translation key the main sources pass as a string literal is in the
 * bundled en-US.lang. Each test joins its own player.
 */
package de.rennetia.essentialsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void playerSeesVersionAndLinks() {
        List<String> out = run("join Alice", "Alice: /essentialsplus");
        assertTrue(any(out, "[Alice] [EssentialsPlus] Version: 1.18.0"), out.toString());
        assertTrue(any(out, "[Alice] Discord: "), out.toString());
        // Alice is not an operator, and her /essentialsplus output has no line with the language
        // id.
        assertTrue(out.stream().noneMatch(l -> l.contains("Language id")), out.toString());
    }

    @Test
    void overrideLangLineReplacesAMessage() throws IOException {
        Path override = dataFile("languages/override.lang");
        assertTrue(Files.readString(override).startsWith("# EssentialsPlus"), "override.lang extracted at the start");
        // The new line is appended, so the file's header stays; after the reload it takes the
        // place of the en-US message.
        Files.writeString(override, "essentialsplus.discord.message = Chat with us: {link}\n", StandardOpenOption.APPEND);
        List<String> out = run("/essentialsplus reload", "join Bob", "op Bob", "Bob: /discord");
        assertTrue(any(out, "[Bob] [EssentialsPlus] Chat with us: https://discord.gg/exampleinvite"), out.toString());
    }

    @Test
    void everyTranslatedKeyIsInTheLanguageFile() throws IOException {
        Set<String> keys;
        // Reads the bundled language file from the class path; each key is the text before the
        // first '=', trimmed, and blank and # lines are skipped.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("languages/en-US.lang")) {
            keys = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(l -> !l.isBlank() && !l.trim().startsWith("#") && l.contains("="))
                .map(l -> l.substring(0, l.indexOf('=')).trim())
                .collect(Collectors.toSet());
        }
        // Matches any call whose name contains "Translated", or getMessage, with a literal key
        // starting "essentialsplus." or "mail."; earlier arguments are skipped if they hold no ';'
        // or quote, so getMessage(player, "essentialsplus.discord.message") yields
        // essentialsplus.discord.message.
        Pattern call = Pattern.compile("(?:Translated\\w*|getMessage)\\((?:[^;\"]*?,\\s*)?\"((?:essentialsplus|mail)\\.[\\w.]+)\"");
        Set<String> missing = new TreeSet<>();
        int found = 0;
        // The path is relative to the working directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) {
                    found++;
                    if (!keys.contains(m.group(1))) {
                        missing.add(m.group(1));
                    }
                }
            }
        }
        // If the pattern matched nothing, missing would stay empty and the next check would pass,
        // so a large number of matches is required first.
        assertTrue(found > 400, "keys found: " + found);
        // A TreeSet, so on failure the missing keys are listed in sorted order.
        assertEquals(Set.of(), missing);
    }
}
