/*
 * Reads line-based language files made of key = value pairs, # comments and blank lines into an
 * ordered model that keeps each raw line, so a file can be written back line for line.
 * parseLangFile runs every line through parseLine into a LangFile, and writeLangFile writes a
 * LangFile out again. addNewKeysToFile and validateAgainstReference compare a target's keys with
 * another file's, build a new LangFile that comments out keys the other file lacks (the former
 * also appends keys the target lacks), and rewrite the target only when something changed.
 * loadAllLanguages turns each *.lang file in a directory into a key-to-value map.
 */
package de.rennetia.essentialsplus.core.languages;

import de.rennetia.essentialsplus.core.ConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageFileManager {

    /**
     * parseLine tests this first, so a line such as "# a = b" stays a comment and is never indexed
     * as a key.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*#.*$");
    /**
     * The key is one run without whitespace or '=', and the value is everything after the first
     * '=', so "  greet =  Hello = World " gives key "greet" and value "Hello = World" after
     * trimming. "my key = x" does not match because of the space inside the key.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("^\\s*([^=\\s]+)\\s*=\\s*(.*)$");
    private static final Pattern EMPTY_LINE_PATTERN = Pattern.compile("^\\s*$");

    /**
     * One line of a file, never changed after construction. content is the exact text that
     * writeLangFile emits, and key and value are null unless the type is KEY_VALUE.
     */
    public static class LangLine {
        public enum LineType {
            COMMENT, KEY_VALUE, EMPTY
        }

        private final LineType type;
        private final String content;
        private final String key;
        private final String value;
        /**
         * Zero-based index of the line in the file it was parsed from. Lines created during an
         * update take their index in the new file instead.
         */
        private final int originalPosition;

        public LangLine(LineType type, String content, String key, String value, int originalPosition) {
            this.type = type;
            this.content = content;
            this.key = key;
            this.value = value;
            this.originalPosition = originalPosition;
        }

        public LineType getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public int getOriginalPosition() {
            return originalPosition;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    public static class LangFile {
        private final List<LangLine> lines = new ArrayList<>();
        /**
         * Both maps hold only KEY_VALUE lines and are filled solely by addLine. A line added
         * straight to the list returned by getLines is therefore never indexed.
         */
        private final Map<String, Integer> keyPositions = new LinkedHashMap<>();
        private final Map<String, String> keyValues = new LinkedHashMap<>();

        public void addLine(LangLine line) {
            lines.add(line);
            if (line.getType() == LangLine.LineType.KEY_VALUE) {
                // With a duplicate key, the later line's index and value replace the earlier ones,
                // but both lines stay in the list and are written back.
                keyPositions.put(line.getKey(), lines.size() - 1);
                keyValues.put(line.getKey(), line.getValue());
            }
        }

        public List<LangLine> getLines() {
            return lines;
        }

        public Map<String, Integer> getKeyPositions() {
            return keyPositions;
        }

        public Map<String, String> getKeyValues() {
            return keyValues;
        }

        public boolean hasKey(String key) {
            return keyPositions.containsKey(key);
        }

        public String getValue(String key) {
            return keyValues.get(key);
        }
    }

    public static LangFile parseLangFile(Path filePath) throws IOException {
        LangFile langFile = new LangFile();

        // Files.newBufferedReader decodes UTF-8 and throws on malformed input. readLine strips the
        // line terminators.
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            int position = 0;

            while ((line = reader.readLine()) != null) {
                LangLine langLine = parseLine(line, position++);
                langFile.addLine(langLine);
            }
        }

        return langFile;
    }

    /**
     * The checks run in order: comment, then blank, then key/value.
     */
    private static LangLine parseLine(String line, int position) {
        if (COMMENT_PATTERN.matcher(line).matches()) {
            return new LangLine(LangLine.LineType.COMMENT, line, null, null, position);
        }

        if (EMPTY_LINE_PATTERN.matcher(line).matches()) {
            return new LangLine(LangLine.LineType.EMPTY, line, null, null, position);
        }

        Matcher matcher = KEY_VALUE_PATTERN.matcher(line);
        if (matcher.matches()) {
            String key = matcher.group(1).trim();
            String value = matcher.group(2).trim();
            return new LangLine(LangLine.LineType.KEY_VALUE, line, key, value, position);
        }

        // A line that fits none of the patterns, for example text with no '=', is kept as a
        // COMMENT so it is written back unchanged but never treated as a key.
        return new LangLine(LangLine.LineType.COMMENT, line, null, null, position);
    }

    public static void writeLangFile(LangFile langFile, Path outputPath) throws IOException {
        Files.createDirectories(outputPath.getParent());

        // An existing file is truncated and fully replaced. newLine uses the platform separator,
        // so the line endings can differ from the original file, and the last line always gets a
        // terminator.
        try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            for (LangLine line : langFile.getLines()) {
                writer.write(line.getContent());
                writer.newLine();
            }
        }
    }

    /**
     * The source file defines the full key set. Both files must exist, because parseLangFile
     * throws on a missing path.
     */
    public static void addNewKeysToFile(Path sourcePath, Path targetPath) throws IOException {
        LangFile sourceFile = parseLangFile(sourcePath);
        LangFile targetFile = parseLangFile(targetPath);

        List<String> newKeys = new ArrayList<>();
        for (String key : sourceFile.getKeyValues().keySet()) {
            if (!targetFile.hasKey(key)) {
                newKeys.add(key);
            }
        }

        List<String> deprecatedKeys = new ArrayList<>();
        for (String key : targetFile.getKeyValues().keySet()) {
            if (!sourceFile.hasKey(key)) {
                deprecatedKeys.add(key);
            }
        }

        // With no added or removed keys the target is left untouched, so repeated calls do not
        // rewrite it.
        boolean hasChanges = !newKeys.isEmpty() || !deprecatedKeys.isEmpty();

        if (hasChanges) {
            LangFile updatedFile = new LangFile();

            for (LangLine line : targetFile.getLines()) {
                if (line.getType() == LangLine.LineType.KEY_VALUE) {
                    String key = line.getKey();
                    if (deprecatedKeys.contains(key)) {
                        // Prefixing "# " turns the line into a comment, so a later parse skips it.
                        // For example "old.key = Hi" becomes "# old.key = Hi", and every duplicate
                        // of that key is commented too.
                        String commentedLine = "# " + line.getContent();
                        updatedFile.addLine(new LangLine(LangLine.LineType.COMMENT, commentedLine, null, null, updatedFile.getLines().size()));
                    } else {
                        updatedFile.addLine(line);
                    }
                } else {
                    updatedFile.addLine(line);
                }
            }

            if (!newKeys.isEmpty()) {
                // New keys go at the end, after a blank line and a header naming
                // ConfigManager.CURRENT_VERSION. They follow the order in which each key first
                // appears in the source.
                updatedFile.addLine(new LangLine(LangLine.LineType.EMPTY, "", null, null, updatedFile.getLines().size()));
                updatedFile.addLine(new LangLine(LangLine.LineType.COMMENT, "# New messages added with the update to " + ConfigManager.CURRENT_VERSION, null, null, updatedFile.getLines().size()));

                for (String key : newKeys) {
                    String value = sourceFile.getValue(key);
                    // The line is rebuilt as "key = value" from the parsed value, so the source's
                    // spacing around '=' is not copied.
                    String content = key + " = " + value;
                    updatedFile.addLine(new LangLine(LangLine.LineType.KEY_VALUE, content, key, value, updatedFile.getLines().size()));
                }
            }

            writeLangFile(updatedFile, targetPath);
        }
    }

    /**
     * Comments out target keys missing from the reference, using the same steps as
     * addNewKeysToFile, but never adds keys. The target is rewritten only if at least one key was
     * invalid.
     */
    public static void validateAgainstReference(Path targetPath, Path referencePath) throws IOException {
        LangFile targetFile = parseLangFile(targetPath);
        LangFile referenceFile = parseLangFile(referencePath);

        List<String> invalidKeys = new ArrayList<>();
        for (String key : targetFile.getKeyValues().keySet()) {
            if (!referenceFile.hasKey(key)) {
                invalidKeys.add(key);
            }
        }

        if (!invalidKeys.isEmpty()) {
            LangFile updatedFile = new LangFile();

            for (LangLine line : targetFile.getLines()) {
                if (line.getType() == LangLine.LineType.KEY_VALUE) {
                    String key = line.getKey();
                    if (invalidKeys.contains(key)) {
                        String commentedLine = "# " + line.getContent();
                        updatedFile.addLine(new LangLine(LangLine.LineType.COMMENT, commentedLine, null, null, updatedFile.getLines().size()));
                    } else {
                        updatedFile.addLine(line);
                    }
                } else {
                    updatedFile.addLine(line);
                }
            }

            writeLangFile(updatedFile, targetPath);
        }
    }

    public static Map<String, Map<String, String>> loadAllLanguages(Path languagePath) throws IOException {
        Map<String, Map<String, String>> languages = new LinkedHashMap<>();

        // A missing directory gives an empty map rather than an exception.
        if (!Files.exists(languagePath)) {
            return languages;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(languagePath, "*.lang")) {
            for (Path langFile : stream) {
                String fileName = langFile.getFileName().toString();
                // Removes the five characters of ".lang", so "de_DE.lang" gives "de_DE". The glob
                // in newDirectoryStream ensures the suffix is there.
                String languageCode = fileName.substring(0, fileName.length() - 5);

                try {
                    // A file that cannot be read or decoded is caught below and skipped, so that
                    // language is simply absent from the result.
                    LangFile parsed = parseLangFile(langFile);
                    // The stored map is the LangFile's own keyValues map, in the order in which
                    // keys first appeared in the file.
                    languages.put(languageCode, parsed.getKeyValues());
                } catch (Exception e) {
                    // Skip files that cannot be read
                    continue;
                }
            }
        }

        return languages;
    }
}
