package com.dordavia;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for colour codes and durations. Not instantiable.
 */
public final class Utils {

    /**
     * An {@code &} followed by a colour or format code, in either case.
     */
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /**
     * A whole duration string such as "2h30m": one or more number and unit pairs, nothing else.
     */
    private static final Pattern DURATION_FULL =
            Pattern.compile("((\\d+)[smhdw])+", Pattern.CASE_INSENSITIVE);

    /**
     * One number and unit pair inside a duration string.
     */
    private static final Pattern DURATION_PART =
            Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private Utils() {
    }

    /**
     * Turns {@code &} colour codes into section-sign codes, e.g. {@code "&aHi"} becomes the
     * section sign followed by "aHi". The code letter is lowercased. An {@code &} not followed by
     * a valid code is left alone, and null gives "".
     */
    public static String color(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = COLOR_CODE.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        while (m.find()) {
            String code = m.group(1).toLowerCase(Locale.ROOT);
            m.appendReplacement(sb, Matcher.quoteReplacement("\u00A7" + code));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Formats milliseconds as days, hours, minutes and seconds, leaving out zero units, e.g.
     * 93784000 gives "1d 2h 3m 4s" and 3600000 gives "1h". Anything under one second, negative
     * values included, gives "0s".
     */
    public static String formatDuration(long millis) {
        if (millis < SECOND) {
            return "0s";
        }
        long days = millis / DAY;
        long hours = (millis % DAY) / HOUR;
        long minutes = (millis % HOUR) / MINUTE;
        long seconds = (millis % MINUTE) / SECOND;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0) sb.append(seconds).append("s ");
        return sb.toString().trim();
    }

    /**
     * Parses a duration such as "30m", "1d", "2h30m" or "1w" into milliseconds. Units are s, m,
     * h, d and w, in either case, and surrounding whitespace is ignored. Anything that does not
     * match as a whole (null, empty, "abc", "10", "5x", "-1d") or overflows a long gives 0.
     */
    public static long parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        String t = text.trim();
        if (t.isEmpty() || !DURATION_FULL.matcher(t).matches()) {
            return 0;
        }
        long total = 0;
        Matcher m = DURATION_PART.matcher(t);
        try {
            while (m.find()) {
                long amount = Long.parseLong(m.group(1));
                long unit;
                switch (Character.toLowerCase(m.group(2).charAt(0))) {
                    case 's': unit = SECOND; break;
                    case 'm': unit = MINUTE; break;
                    case 'h': unit = HOUR; break;
                    case 'd': unit = DAY; break;
                    default: unit = WEEK; break;
                }
                total = Math.addExact(total, Math.multiplyExact(amount, unit));
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // A number too large for a long counts as unreadable.
            return 0;
        }
        return total;
    }
}
