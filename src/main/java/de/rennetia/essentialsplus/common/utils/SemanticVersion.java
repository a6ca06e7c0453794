package de.rennetia.essentialsplus.common.utils;

import javax.annotation.Nonnull;

/**
 * A simple semantic version (major.minor.patch) used to stamp and compare data file versions.
 * Missing parts count as 0 (e.g. "1.2" is 1.2.0); a pre-release or build suffix ("-beta", "+1") is ignored.
 */
public final class SemanticVersion implements Comparable<SemanticVersion> {

    private final int major;
    private final int minor;
    private final int patch;

    public SemanticVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Parses a version string like "1.18.0", "1.0" or "v2.1.3-beta".
     *
     * @param version the version string
     * @return the parsed version
     * @throws IllegalArgumentException if the string is not a version
     */
    @Nonnull
    public static SemanticVersion parse(String version) {
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("Version cannot be null or empty");
        }
        String cleaned = version.trim();
        if (cleaned.startsWith("v") || cleaned.startsWith("V")) {
            cleaned = cleaned.substring(1);
        }
        int suffix = indexOfAny(cleaned, '-', '+');
        if (suffix >= 0) {
            cleaned = cleaned.substring(0, suffix);
        }

        String[] parts = cleaned.split("\\.");
        if (parts.length == 0 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
                if (numbers[i] < 0) {
                    throw new IllegalArgumentException("Invalid version: " + version);
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + version, e);
        }
        return new SemanticVersion(numbers[0], numbers[1], numbers[2]);
    }

    private static int indexOfAny(String text, char a, char b) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == a || c == b) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int compareTo(@Nonnull SemanticVersion other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        if (minor != other.minor) {
            return Integer.compare(minor, other.minor);
        }
        return Integer.compare(patch, other.patch);
    }

    public boolean isOlderThan(@Nonnull String other) {
        return compareTo(parse(other)) < 0;
    }

    /**
     * Checks whether the given version string denotes the same version.
     * An unparsable string is never equal.
     */
    public boolean isEqualTo(String other) {
        try {
            return compareTo(parse(other)) == 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SemanticVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
