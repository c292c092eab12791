/*
 * Converts strings of number-and-suffix pairs such as 2h30m into a Duration, and formats durations
 * back into labelled text. parse reads the static unit table and format reads the static labels,
 * so setUnits and setLabels change behaviour for every later caller. format splits by fixed year,
 * month, day, hour and minute sizes rather than by the unit table.
 */
package com.draletor.lightbans.util;

import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the suffix-based durations used by moderation commands.
 *
 * <p>Examples: {@code 30m}, {@code 2h30m}, {@code 7d}, and
 * {@code perm}/{@code permanent} for permanent punishments.</p>
 */
public final class DurationParser {
    /**
     * Maps each suffix to its length in seconds; parse rebuilds its regex from these keys on every
     * call.
     */
    private static Map<String, Long> units = defaultUnits();
    private static String labelS = "s";
    private static String labelM = "m";
    private static String labelH = "h";
    private static String labelD = "d";
    private static String labelMo = "mo";
    private static String labelY = "y";

    private DurationParser() {}

    /**
     * A non-empty map is kept as given: parse finds a suffix in any case but looks it up
     * lowercased, so an uppercase key matches yet yields empty.
     */
    public static void setUnits(Map<String, Long> map) { units = map.isEmpty() ? defaultUnits() : map; }

    public static void setLabels(String s, String m, String h, String d, String mo, String y) {
        labelS = s; labelM = m; labelH = h; labelD = d; labelMo = mo; labelY = y;
    }

    private static Map<String, Long> defaultUnits() {
        Map<String, Long> m = new LinkedHashMap<>();
        m.put("s", 1L); m.put("m", 60L); m.put("h", 3600L); m.put("d", 86400L); m.put("w", 604800L); m.put("mo", 2592000L); m.put("y", 31536000L);
        return m;
    }

    /** Parses a duration string. Returns zero only for permanent sentinels. */
    public static Optional<Duration> parse(String value) {
        if (value.equalsIgnoreCase("perm") || value.equalsIgnoreCase("permanent")) {
            return Optional.of(Duration.ZERO);
        }
        // Longest unit first so "mo" matches before "m".
        String suffixes = units.keySet().stream().sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).reduce((a, b) -> a + "|" + b).orElse("");
        Pattern part = Pattern.compile("(\\d+)(" + suffixes + ")", Pattern.CASE_INSENSITIVE);
        Matcher matcher = part.matcher(value);
        long seconds = 0;
        int end = 0;
        while (matcher.find()) {
            // Matches must be contiguous from the start, so any gap, such as the space in 2h 30m,
            // rejects the input.
            if (matcher.start() != end) {
                return Optional.empty();
            }
            end = matcher.end();
            final long amount;
            try {
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException exception) {
                return Optional.empty();
            }
            final Long multiplier = units.get(matcher.group(2).toLowerCase(Locale.ROOT));
            if (multiplier == null) {
                return Optional.empty();
            }
            try {
                // Example 2h30m: 2*3600 + 30*60 = 9000 seconds; overflowing a long returns empty.
                seconds = Math.addExact(seconds, Math.multiplyExact(amount, multiplier));
            } catch (ArithmeticException exception) {
                return Optional.empty();
            }
        }
        // Trailing text, an empty string or a zero total such as 0m all yield empty.
        return end == value.length() && seconds > 0 ? Optional.of(Duration.ofSeconds(seconds)) : Optional.empty();
    }

    /** Formats a remaining duration for recipient-facing messages. Zero is shown as {@code Never}. */
    public static String format(Duration duration) {
        if (duration == null || duration.isZero()) {
            return "Never";
        }
        // Negative durations clamp to zero and produce an empty string; 90061 seconds becomes 1d
        // 1h 1m 1s with the default labels.
        long s = Math.max(0, duration.toSeconds());
        final long y = s / 31_536_000;
        s %= 31_536_000;
        final long mo = s / 2_592_000;
        s %= 2_592_000;
        final long d = s / 86_400;
        s %= 86_400;
        final long h = s / 3600;
        s %= 3600;
        final long m = s / 60;
        s %= 60;
        return ((y > 0 ? y + labelY + " " : "") + (mo > 0 ? mo + labelMo + " " : "") + (d > 0 ? d + labelD + " " : "") + (h > 0 ? h + labelH + " " : "") + (m > 0 ? m + labelM + " " : "") + (s > 0 ? s + labelS : "")).trim();
    }
}
