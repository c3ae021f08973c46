/*
 * Converts between compact duration text and milliseconds. parseMillis reads unit-suffixed tokens
 * such as "2d12h" into a millisecond total. humanize renders a millisecond count as space-joined
 * day, hour and minute parts, each built from a caller-supplied template that holds a "{value}"
 * placeholder. Both methods are static and share no state besides the compiled token pattern.
 */
package cn.quadevan.foxtitle.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationUtil {
    private static final Pattern PART = Pattern.compile("(?i)(\\d+)([smhdw])");

    private DurationUtil() {}

    /**
     * Returns 0 for blank input or a permanent keyword, and -1 for anything unparsable,
     * zero-valued or overflowing; otherwise it returns the positive total, so "1h30m" gives
     * 3,600,000 + 1,800,000 = 5,400,000.
     */
    public static long parseMillis(String input) {
        if (input == null || input.isBlank()) return 0L;
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.equals("0") || value.equals("permanent") || value.equals("perm") || value.equals("永久")) {
            return 0L;
        }
        Matcher matcher = PART.matcher(value);
        long total = 0L;
        int lastEnd = 0;
        try {
            while (matcher.find()) {
                // Tokens must follow each other directly from the start of the text, so "1h 30m"
                // fails here at the space.
                if (matcher.start() != lastEnd) return -1L;
                long number = Long.parseLong(matcher.group(1));
                long multiplier = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                    case "s" -> 1_000L;
                    case "m" -> 60_000L;
                    case "h" -> 3_600_000L;
                    case "d" -> 86_400_000L;
                    case "w" -> 604_800_000L;
                    default -> throw new IllegalStateException("Unexpected duration unit");
                };
                total = Math.addExact(total, Math.multiplyExact(number, multiplier));
                lastEnd = matcher.end();
            }
        } catch (ArithmeticException | NumberFormatException ex) {
            return -1L;
        }
        // Rejects trailing text such as "5mx" and totals of zero such as "0s".
        return lastEnd == value.length() && total > 0L ? total : -1L;
    }

    public static String humanize(long millis) {
        return humanize(millis, key -> switch (key) {
            case "day" -> "{value}天";
            case "hour" -> "{value}小时";
            case "minute" -> "{value}分";
            default -> "{value}秒";
        });
    }

    public static String humanize(long millis, Function<String, String> unitText) {
        // Negative input is treated as zero. Seconds appear only when no day, hour or minute part
        // is nonzero, so 90,000 ms yields just the minute part.
        Duration duration = Duration.ofMillis(Math.max(0L, millis));
        long days = duration.toDays();
        long hours = duration.minusDays(days).toHours();
        long minutes = duration.minusDays(days).minusHours(hours).toMinutes();
        long seconds = duration.minusDays(days).minusHours(hours).minusMinutes(minutes).toSeconds();
        List<String> parts = new ArrayList<>(3);
        append(parts, days, "day", unitText);
        append(parts, hours, "hour", unitText);
        append(parts, minutes, "minute", unitText);
        if (parts.isEmpty()) {
            // Any positive amount under a second rounds up to 1, so 500 ms shows as one second.
            long secondsValue = millis <= 0L ? 0L : Math.max(1L, seconds);
            String pattern = unitText.apply("second");
            parts.add((pattern == null ? "{value}" : pattern).replace("{value}", Long.toString(secondsValue)));
        }
        return String.join(" ", parts);
    }

    private static void append(List<String> parts, long value, String key, Function<String, String> unitText) {
        if (value <= 0L || parts.size() >= 3) return;
        String pattern = unitText.apply(key);
        // A null template falls back to the bare number.
        parts.add((pattern == null ? "{value}" : pattern).replace("{value}", Long.toString(value)));
    }
}
