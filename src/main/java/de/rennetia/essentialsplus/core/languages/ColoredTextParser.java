package de.rennetia.essentialsplus.core.languages;

import com.hypixel.hytale.server.core.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses MiniMessage-style formatting tags into Hytale messages.
 *
 * <p>Supported tags:</p>
 * <ul>
 *   <li>Named colours: {@code <red>}, {@code <gold>}, {@code <gray>}, {@code <dark_aqua>}, ...</li>
 *   <li>Hex colours: {@code <#ff5555>}, {@code <color:#ff5555>}, {@code <color:red>}</li>
 *   <li>Gradients: {@code <gradient:#e89d1f:#e4e95d>text</gradient>} (two or more stops, interpolated per character)</li>
 *   <li>Styles: {@code <bold>}/{@code <b>}, {@code <italic>}/{@code <i>}</li>
 *   <li>Links: {@code <url:https://...>text</url>} or {@code <link:...>text</link>}</li>
 *   <li>Closing tags ({@code </red>}, {@code </gradient>}, ...) and {@code <reset>}</li>
 * </ul>
 *
 * <p>Unknown tags (e.g. {@code <player>} in a usage text) are kept as literal text.
 * A tag that is never closed applies to the end of the text.</p>
 */
public final class ColoredTextParser {

    private static final Map<String, Color> NAMED_COLORS = Map.ofEntries(
            Map.entry("black", new Color(0x000000)),
            Map.entry("dark_blue", new Color(0x0000AA)),
            Map.entry("dark_green", new Color(0x00AA00)),
            Map.entry("dark_aqua", new Color(0x00AAAA)),
            Map.entry("dark_red", new Color(0xAA0000)),
            Map.entry("dark_purple", new Color(0xAA00AA)),
            Map.entry("gold", new Color(0xFFAA00)),
            Map.entry("gray", new Color(0xAAAAAA)),
            Map.entry("grey", new Color(0xAAAAAA)),
            Map.entry("dark_gray", new Color(0x555555)),
            Map.entry("dark_grey", new Color(0x555555)),
            Map.entry("blue", new Color(0x5555FF)),
            Map.entry("green", new Color(0x55FF55)),
            Map.entry("aqua", new Color(0x55FFFF)),
            Map.entry("red", new Color(0xFF5555)),
            Map.entry("light_purple", new Color(0xFF55FF)),
            Map.entry("yellow", new Color(0xFFFF55)),
            Map.entry("white", new Color(0xFFFFFF))
    );

    private enum Kind { COLOR, GRADIENT, BOLD, ITALIC, LINK, RESET }

    /** A recognised tag: an opening one (with its colour, gradient stops or link) or a closing one. */
    private static final class Tag {
        final Kind kind;
        final boolean closing;
        final Color color;
        final List<Color> stops;
        final String link;

        Tag(Kind kind, boolean closing, Color color, List<Color> stops, String link) {
            this.kind = kind;
            this.closing = closing;
            this.color = color;
            this.stops = stops;
            this.link = link;
        }
    }

    /** An open style on the stack. Gradients count the characters they cover to colour them afterwards. */
    private static final class Style {
        final Tag tag;
        int length;

        Style(Tag tag) {
            this.tag = tag;
        }
    }

    /** A piece of text with the styles that were open when it was read. */
    private static final class Run {
        final String text;
        final List<Style> styles;
        final int[] gradientOffsets;

        Run(String text, List<Style> styles) {
            this.text = text;
            this.styles = styles;
            this.gradientOffsets = new int[styles.size()];
        }
    }

    private ColoredTextParser() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Parses a text with formatting tags into a message.
     * The result is a join of the styled parts, so a colour set on it acts as the default for uncoloured parts.
     *
     * @param text the text with tags
     * @return the formatted message
     */
    @Nonnull
    public static Message parseToMessage(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return Message.join();
        }

        List<Run> runs = new ArrayList<>();
        List<Style> stack = new ArrayList<>();
        StringBuilder literal = new StringBuilder();

        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = findTagEnd(text, i);
                Tag tag = end > 0 ? parseTag(text.substring(i + 1, end)) : null;
                if (tag != null) {
                    flush(literal, stack, runs);
                    apply(tag, stack);
                    i = end + 1;
                    continue;
                }
            }
            literal.append(c);
            i++;
        }
        flush(literal, stack, runs);

        List<Message> parts = new ArrayList<>();
        for (Run run : runs) {
            buildRun(run, parts);
        }
        return Message.join(parts.toArray(new Message[0]));
    }

    /**
     * Removes every recognised formatting tag and keeps the plain text (unknown tags stay).
     *
     * @param text the text with tags
     * @return the text without tags, or an empty string for null
     */
    @Nonnull
    public static String stripTags(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = findTagEnd(text, i);
                if (end > 0 && parseTag(text.substring(i + 1, end)) != null) {
                    i = end + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static int findTagEnd(String text, int start) {
        for (int j = start + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '>') {
                return j;
            }
            if (c == '<') {
                return -1;
            }
        }
        return -1;
    }

    private static void flush(StringBuilder literal, List<Style> stack, List<Run> runs) {
        if (literal.length() == 0) {
            return;
        }
        Run run = new Run(literal.toString(), new ArrayList<>(stack));
        int chars = run.text.codePointCount(0, run.text.length());
        for (int s = 0; s < run.styles.size(); s++) {
            Style style = run.styles.get(s);
            if (style.tag.kind == Kind.GRADIENT) {
                run.gradientOffsets[s] = style.length;
                style.length += chars;
            }
        }
        runs.add(run);
        literal.setLength(0);
    }

    private static void apply(Tag tag, List<Style> stack) {
        if (tag.kind == Kind.RESET) {
            stack.clear();
            return;
        }
        if (!tag.closing) {
            stack.add(new Style(tag));
            return;
        }
        // Close the innermost open style of the same kind; a stray closing tag is dropped
        for (int s = stack.size() - 1; s >= 0; s--) {
            if (stack.get(s).tag.kind == tag.kind) {
                stack.remove(s);
                return;
            }
        }
    }

    private static void buildRun(Run run, List<Message> parts) {
        boolean bold = false;
        boolean italic = false;
        String link = null;
        int colorIndex = -1;
        for (int s = 0; s < run.styles.size(); s++) {
            Tag tag = run.styles.get(s).tag;
            switch (tag.kind) {
                case BOLD -> bold = true;
                case ITALIC -> italic = true;
                case LINK -> link = tag.link;
                case COLOR, GRADIENT -> colorIndex = s;
                default -> { }
            }
        }

        Style colorStyle = colorIndex >= 0 ? run.styles.get(colorIndex) : null;
        if (colorStyle != null && colorStyle.tag.kind == Kind.GRADIENT) {
            int position = run.gradientOffsets[colorIndex];
            int[] codePoints = run.text.codePoints().toArray();
            for (int codePoint : codePoints) {
                Color color = interpolate(colorStyle.tag.stops, position++, colorStyle.length);
                parts.add(style(Message.raw(new String(Character.toChars(codePoint))), color, bold, italic, link));
            }
            return;
        }
        parts.add(style(Message.raw(run.text), colorStyle != null ? colorStyle.tag.color : null, bold, italic, link));
    }

    private static Message style(Message message, Color color, boolean bold, boolean italic, String link) {
        if (color != null) {
            message.color(color);
        }
        if (bold) {
            message.bold(true);
        }
        if (italic) {
            message.italic(true);
        }
        if (link != null) {
            message.link(link);
        }
        return message;
    }

    private static Color interpolate(List<Color> stops, int index, int length) {
        if (stops.size() == 1 || length <= 1) {
            return stops.get(0);
        }
        double t = (double) index / (length - 1) * (stops.size() - 1);
        int segment = Math.min((int) t, stops.size() - 2);
        double local = t - segment;
        Color from = stops.get(segment);
        Color to = stops.get(segment + 1);
        return new Color(
                (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * local),
                (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * local),
                (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * local));
    }

    /**
     * Parses the content between '<' and '>' into a tag, or returns null when it is not a known tag.
     */
    @Nullable
    private static Tag parseTag(String content) {
        String raw = content;
        boolean closing = raw.startsWith("/");
        if (closing) {
            raw = raw.substring(1);
        }
        if (raw.isEmpty() || Character.isWhitespace(raw.charAt(0)) || Character.isWhitespace(raw.charAt(raw.length() - 1))) {
            return null;
        }

        int colon = raw.indexOf(':');
        String name = (colon >= 0 ? raw.substring(0, colon) : raw).toLowerCase(Locale.ROOT);
        String argument = colon >= 0 ? raw.substring(colon + 1) : null;

        switch (name) {
            case "bold", "b" -> {
                return argument == null ? new Tag(Kind.BOLD, closing, null, null, null) : null;
            }
            case "italic", "i", "em" -> {
                return argument == null ? new Tag(Kind.ITALIC, closing, null, null, null) : null;
            }
            case "reset" -> {
                return !closing && argument == null ? new Tag(Kind.RESET, false, null, null, null) : null;
            }
            case "url", "link" -> {
                if (closing) {
                    return new Tag(Kind.LINK, true, null, null, null);
                }
                String url = argument != null ? unquote(argument.trim()) : "";
                return url.isEmpty() ? null : new Tag(Kind.LINK, false, null, null, url);
            }
            case "gradient" -> {
                if (closing) {
                    return new Tag(Kind.GRADIENT, true, null, null, null);
                }
                if (argument == null) {
                    return null;
                }
                List<Color> stops = new ArrayList<>();
                for (String part : argument.split(":")) {
                    Color color = parseColor(part);
                    if (color == null) {
                        return null;
                    }
                    stops.add(color);
                }
                return stops.isEmpty() ? null : new Tag(Kind.GRADIENT, false, null, stops, null);
            }
            case "color", "colour", "c" -> {
                if (closing) {
                    return new Tag(Kind.COLOR, true, null, null, null);
                }
                Color color = argument != null ? parseColor(argument) : null;
                return color != null ? new Tag(Kind.COLOR, false, color, null, null) : null;
            }
            default -> {
                if (argument != null) {
                    return null;
                }
                Color color = parseColor(name);
                return color != null ? new Tag(Kind.COLOR, closing, color, null, null) : null;
            }
        }
    }

    @Nullable
    private static Color parseColor(String value) {
        String v = unquote(value.trim()).toLowerCase(Locale.ROOT);
        if (v.startsWith("#") && v.length() == 7) {
            try {
                return new Color(Integer.parseInt(v.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return NAMED_COLORS.get(v);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'")
                || value.startsWith("\"") && value.endsWith("\""))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
