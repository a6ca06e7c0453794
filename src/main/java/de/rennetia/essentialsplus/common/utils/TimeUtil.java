package de.rennetia.essentialsplus.common.utils;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between compact duration strings such as "1d5h" and millisecond or second counts, and
 * builds translated readable forms.
 */
public class TimeUtil {

    /**
     * Alternation order matters: "mo" is tried before "m", so "5mo" reads as five months. With "m"
     * first, the "o" would be left over and the whole string would fail validation.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+)(y|mo|w|d|h|m|s)");
    private static final long SECOND_MS = 1000;
    private static final long MINUTE_MS = 60 * SECOND_MS;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;
    private static final long WEEK_MS = 7 * DAY_MS;
    /**
     * A month is a fixed 30 days and a year a fixed 365, so formatting can give up to twelve
     * months. For example, 364 days formats as "12mo4d", and 365 days as "1y".
     */
    private static final long MONTH_MS = 30 * DAY_MS;
    private static final long YEAR_MS = 365 * DAY_MS;

    /**
     * Parses a time string and returns the duration in milliseconds.
     * Supports formats like "1y2mo3w4d5h6m7s" or "10h30m".
     * Order of units does not matter as long as they are supported.
     *
     * @param timeString The time string to parse (e.g., "1d5h", "10m")
     * @return The duration in milliseconds
     * @throws IllegalArgumentException if the format is invalid or contains unknown units
     */
    public static long parseTime(String timeString) throws IllegalArgumentException {
        if (timeString == null || timeString.trim().isEmpty()) {
            throw new IllegalArgumentException("Time string cannot be null or empty");
        }

        // Lower-casing makes "1D" and "2MO" parse the same as "1d" and "2mo".
        timeString = timeString.toLowerCase().trim();

        Matcher matcher = TIME_PATTERN.matcher(timeString);
        // Whole-string validation runs before find(), because find() alone would skip junk and
        // accept "1dxyz" as one day.
        if (!isValidTimeFormat(timeString)) {
            throw new IllegalArgumentException("Invalid time format: " + timeString);
        }

        long totalMilliseconds = 0;
        matcher.reset();

        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            switch (unit) {
                case "y" -> totalMilliseconds += value * YEAR_MS;
                case "mo" -> totalMilliseconds += value * MONTH_MS;
                case "w" -> totalMilliseconds += value * WEEK_MS;
                case "d" -> totalMilliseconds += value * DAY_MS;
                case "h" -> totalMilliseconds += value * HOUR_MS;
                case "m" -> totalMilliseconds += value * MINUTE_MS; // Minute
                case "s" -> totalMilliseconds += value * SECOND_MS;
                default -> throw new IllegalArgumentException("Unknown time unit: " + unit);
            }
        }

        return totalMilliseconds;
    }

    /**
     * Formats milliseconds into a compact time string.
     *
     * @param milliseconds The duration in milliseconds
     * @return Formatted time string (e.g., "1y2mo3w4d5h6m7s")
     * @throws IllegalArgumentException if milliseconds is negative
     */
    public static String formatTime(long milliseconds) {
        if (milliseconds < 0) {
            throw new IllegalArgumentException("Milliseconds cannot be negative");
        }

        // Anything under a second, zero included, reports as "1s". Any input of 1000 ms or more
        // has at least one non-zero unit, so the result is never empty.
        if (milliseconds < SECOND_MS) {
            return "1s"; // If it's less than one second, return 1s
        }

        StringBuilder sb = new StringBuilder();

        // Units are peeled largest first and each remainder is passed down. For example, 90061000
        // ms gives 1d, 1h, 1m and 1s, which formats as "1d1h1m1s". Milliseconds below a full
        // second are dropped.
        long years = milliseconds / YEAR_MS;
        milliseconds %= YEAR_MS;

        long months = milliseconds / MONTH_MS;
        milliseconds %= MONTH_MS;

        long weeks = milliseconds / WEEK_MS;
        milliseconds %= WEEK_MS;

        long days = milliseconds / DAY_MS;
        milliseconds %= DAY_MS;

        long hours = milliseconds / HOUR_MS;
        milliseconds %= HOUR_MS;

        long minutes = milliseconds / MINUTE_MS;
        milliseconds %= MINUTE_MS;

        long seconds = milliseconds / SECOND_MS;

        if (years > 0) {
            sb.append(years).append("y");
        }
        if (months > 0) {
            sb.append(months).append("mo");
        }
        if (weeks > 0) {
            sb.append(weeks).append("w");
        }
        if (days > 0) {
            sb.append(days).append("d");
        }
        if (hours > 0) {
            sb.append(hours).append("h");
        }
        if (minutes > 0) {
            sb.append(minutes).append("m");
        }
        if (seconds > 0) {
            sb.append(seconds).append("s");
        }

        // Output uses the same unit letters and order parseTime accepts, so it parses back to the
        // input truncated to whole seconds.
        return sb.toString();
    }

    /**
     * Formats milliseconds into a translated natural language time string (e.g., "1 Year 2 Months").
     * Singular and plural forms are handled automatically.
     *
     * @param milliseconds The duration in milliseconds
     * @return Natural language time string (e.g., "1 Day 2 Hours")
     * @throws IllegalArgumentException if milliseconds is negative
     */
    public static String formatTimeReadable(CommandSender cs, long milliseconds) {
        if (milliseconds < 0) {
            throw new IllegalArgumentException("Milliseconds cannot be negative");
        }

        if (milliseconds < SECOND_MS) {
            // Zero and sub-second durations are shown as one second, matching formatTime.
            return "1 " + MessageUtils.getTranslated(cs, "essentialsplus.time.second.singular");
        }

        StringBuilder sb = new StringBuilder();

        long years = milliseconds / YEAR_MS;
        milliseconds %= YEAR_MS;

        long months = milliseconds / MONTH_MS;
        milliseconds %= MONTH_MS;

        long weeks = milliseconds / WEEK_MS;
        milliseconds %= WEEK_MS;

        long days = milliseconds / DAY_MS;
        milliseconds %= DAY_MS;

        long hours = milliseconds / HOUR_MS;
        milliseconds %= HOUR_MS;

        long minutes = milliseconds / MINUTE_MS;
        milliseconds %= MINUTE_MS;

        long seconds = milliseconds / SECOND_MS;

        // Count 1 takes the singular key and any larger count the plural key. Each part ends with
        // a space that the final trim removes.
        if (years > 0) {
            sb.append(years).append(" ").append(years == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.year.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.year.plural")).append(" ");
        }
        if (months > 0) {
            sb.append(months).append(" ").append(months == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.month.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.month.plural")).append(" ");
        }
        if (weeks > 0) {
            sb.append(weeks).append(" ").append(weeks == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.week.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.week.plural")).append(" ");
        }
        if (days > 0) {
            sb.append(days).append(" ").append(days == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.day.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.day.plural")).append(" ");
        }
        if (hours > 0) {
            sb.append(hours).append(" ").append(hours == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.hour.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.hour.plural")).append(" ");
        }
        if (minutes > 0) {
            sb.append(minutes).append(" ").append(minutes == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.minute.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.minute.plural")).append(" ");
        }
        if (seconds > 0) {
            sb.append(seconds).append(" ").append(seconds == 1 ? MessageUtils.getTranslated(cs, "essentialsplus.time.second.singular") : MessageUtils.getTranslated(cs, "essentialsplus.time.second.plural")).append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * Formats milliseconds into a translated natural language time string (e.g., "1 Year 2 Months").
     * Singular and plural forms are handled automatically.
     *
     * @param milliseconds The duration in milliseconds
     * @return Natural language time string (e.g., "1 Day 2 Hours")
     * @throws IllegalArgumentException if milliseconds is negative
     */
    public static String formatTimeReadable(PlayerRef playerRef, long milliseconds) {
        // Same breakdown as the CommandSender overload, with translations looked up through the
        // player reference.
        if (milliseconds < 0) {
            throw new IllegalArgumentException("Milliseconds cannot be negative");
        }

        if (milliseconds < SECOND_MS) {
            return "1 " + MessageUtils.getTranslated(playerRef, "essentialsplus.time.second.singular");
        }

        StringBuilder sb = new StringBuilder();

        long years = milliseconds / YEAR_MS;
        milliseconds %= YEAR_MS;

        long months = milliseconds / MONTH_MS;
        milliseconds %= MONTH_MS;

        long weeks = milliseconds / WEEK_MS;
        milliseconds %= WEEK_MS;

        long days = milliseconds / DAY_MS;
        milliseconds %= DAY_MS;

        long hours = milliseconds / HOUR_MS;
        milliseconds %= HOUR_MS;

        long minutes = milliseconds / MINUTE_MS;
        milliseconds %= MINUTE_MS;

        long seconds = milliseconds / SECOND_MS;

        if (years > 0) {
            sb.append(years).append(" ").append(years == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.year.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.year.plural")).append(" ");
        }
        if (months > 0) {
            sb.append(months).append(" ").append(months == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.month.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.month.plural")).append(" ");
        }
        if (weeks > 0) {
            sb.append(weeks).append(" ").append(weeks == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.week.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.week.plural")).append(" ");
        }
        if (days > 0) {
            sb.append(days).append(" ").append(days == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.day.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.day.plural")).append(" ");
        }
        if (hours > 0) {
            sb.append(hours).append(" ").append(hours == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.hour.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.hour.plural")).append(" ");
        }
        if (minutes > 0) {
            sb.append(minutes).append(" ").append(minutes == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.minute.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.minute.plural")).append(" ");
        }
        if (seconds > 0) {
            sb.append(seconds).append(" ").append(seconds == 1 ? MessageUtils.getTranslated(playerRef, "essentialsplus.time.second.singular") : MessageUtils.getTranslated(playerRef, "essentialsplus.time.second.plural")).append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * Validates if a time string is in a parseable format.
     *
     * @param timeString The time string to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidTimeFormat(String timeString) {
        if (timeString == null || timeString.trim().isEmpty()) {
            return false;
        }

        timeString = timeString.toLowerCase().trim();
        // Whitespace is allowed before each token, so "1d 5h" and "1d5h" both pass, and
        // parseTime's find() skips the spaces. Leftovers like a trailing "5" or an unknown "5x"
        // fail the full match.
        return timeString.matches("(\\s*" + TIME_PATTERN.pattern() + ")+");
    }

    /**
     * Parses a time string and returns the duration in seconds.
     * Supports decimal values for single second units like "0.5s".
     * For other units, the value will be converted to seconds.
     *
     * @param timeString The time string to parse (e.g., "1.5s", "2m30s", "1h")
     * @return The duration in seconds as a float
     * @throws IllegalArgumentException if the format is invalid
     */
    public static float parseTimeToSeconds(String timeString) throws IllegalArgumentException {
        if (timeString == null || timeString.trim().isEmpty()) {
            throw new IllegalArgumentException("Time string cannot be null or empty");
        }

        timeString = timeString.toLowerCase().trim();

        // Only a string that ends in "s" and contains a dot takes the decimal path, so "1.5s"
        // gives 1.5. A value like "1m0.5s" fails the float parse, falls through, and is then
        // rejected by parseTime because a dot is not a valid token. "2.5m" never enters this path.
        if (timeString.endsWith("s") && timeString.contains(".")) {
            try {
                String numberPart = timeString.substring(0, timeString.length() - 1);
                return Float.parseFloat(numberPart);
            } catch (NumberFormatException e) {
                // Fallback to regular time parsing
            }
        }

        long milliseconds = parseTime(timeString);
        // Whole-unit input goes through millisecond parsing. For example, "2m30s" gives 150000 ms,
        // returned as 150.0.
        return milliseconds / 1000.0f;
    }

    /**
     * Formats seconds into a readable time string.
     * Supports decimal values and subsecond precision.
     *
     * @param seconds The duration in seconds as a float
     * @return Formatted time string (e.g., "1.5s", "2m30s", "1h")
     * @throws IllegalArgumentException if seconds is negative
     */
    public static String formatSecondsToTimeString(float seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("Seconds cannot be negative");
        }

        // Below a minute the seconds form is kept directly: whole values print as "12s" and
        // fractions with one decimal as "0.5s".
        if (seconds < 60) {
            if (seconds == (int) seconds) {
                return ((int) seconds) + "s";
            } else {
                return String.format("%.1fs", seconds);
            }
        }

        // From a minute up, the value is rounded to milliseconds and formatted as units, so the
        // fraction is lost. For example, 90.4 seconds gives "1m30s".
        long milliseconds = Math.round(seconds * SECOND_MS);
        return formatTime(milliseconds);
    }
}
