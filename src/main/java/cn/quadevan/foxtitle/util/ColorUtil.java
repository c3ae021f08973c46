package cn.quadevan.foxtitle.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Colour code helpers. Players type "&" codes; the game draws "§" codes. Every method turns null
 * into "".
 */
public final class ColorUtil {
    private static final String CODE = "[0-9a-fk-orA-FK-OR]";
    private static final Pattern TYPED_CODE = Pattern.compile("&(" + CODE + ")");
    private static final Pattern ANY_CODE = Pattern.compile("[&§]" + CODE);
    private static final Pattern WHITE_SPACE = Pattern.compile("\\s+");

    private ColorUtil() {}

    /**
     * "&6Fox" becomes "§6Fox". An "&" not followed by a code character is kept.
     */
    public static String colorize(String input) {
        if (input == null) return "";
        return TYPED_CODE.matcher(input).replaceAll(code -> "§" + code.group(1).toLowerCase(Locale.ROOT));
    }

    /**
     * Drops both "&" and "§" codes, so typed names match coloured displays.
     */
    public static String strip(String input) {
        return input == null ? "" : ANY_CODE.matcher(input).replaceAll("");
    }

    /**
     * Chat formats are format strings, so a literal "%" is written "%%".
     */
    public static String escapeFormat(String input) {
        return input == null ? "" : input.replace("%", "%%");
    }

    /**
     * The guild mod's form of a display: "§" codes, trimmed. Applying it twice gives the same text.
     */
    public static String toTensuraTitle(String input) {
        return colorize(input).trim();
    }

    /**
     * The comparison key: codes dropped, trimmed, lower case.
     */
    public static String titleKey(String input) {
        return strip(input).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The stored form of typed custom title text: trimmed, "§" written as "&", white space runs as
     * one space.
     */
    public static String normalizeTitle(String input) {
        if (input == null) return "";
        return WHITE_SPACE.matcher(input.trim().replace('§', '&')).replaceAll(" ");
    }
}
