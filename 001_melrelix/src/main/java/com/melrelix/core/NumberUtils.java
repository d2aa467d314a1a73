/*
 * Converts between numbers and text: ordinal forms such as "1st" and "12th" are produced and
 * parsed back, strings are tested or parsed as int, long, float or double with a fallback value,
 * and the extreme int and long values can be shown under names the caller supplies. Every method
 * is static, and the only shared state is the compiled ordinal regex, which parseOrdinal reads and
 * never changes.
 */
package com.melrelix.core;

public class NumberUtils {

    /**
     * Group 1 is an optionally negative run of digits and group 2 an optional suffix. parseOrdinal
     * calls matches(), so the whole string must fit: "23rd" and "23" pass, "23 rd" does not.
     */
    private static java.util.regex.Pattern ordinalRegex = java.util.regex.Pattern.compile("(-?[0-9]+)(st|nd|rd|th)?");

    public static String getOrdinalHybrid(int value) {
        return String.format("%d%s", value, getOrdinalSuffix(value));
    }

    /**
     * Numbers whose last two digits are 10 to 20 take "th" whatever their last digit. For 112,
     * tensPlace is 12, so the result is "th". For 21, tensPlace is 21, so the check falls to 21 %
     * 10 = 1, giving "st".
     */
    public static String getOrdinalSuffix(int value) {
        int tensPlace = value % 100;
        if (tensPlace >= 10 && tensPlace <= 20) {
            return "th";
        }
        switch (value % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, space-padded or out-of-range
     * text, so each of these gives false.
     */
    public static boolean isInt(String value) {
        boolean number = true;
        try {
            Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            number = false;
        }
        return number;
    }

    /**
     * Every Exception is caught, not only NumberFormatException, so any failure yields
     * defaultValue: parseInt("x", 7) returns 7.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    public static boolean isLong(String value) {
        boolean number = true;
        try {
            Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            number = false;
        }
        return number;
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3", "2.5f" and
     * "NaN", so these all count as floats.
     */
    public static boolean isFloat(String value) {
        boolean number = true;
        try {
            Float.parseFloat(value);
        }
        catch (NumberFormatException e) {
            number = false;
        }
        return number;
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            return Float.parseFloat(value);
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    public static boolean isDouble(String value) {
        boolean number = true;
        try {
            Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
            number = false;
        }
        return number;
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        }
        catch (Exception exception) {
            return defaultValue;
        }
    }

    /**
     * The suffix is optional, but when present it must be the one getOrdinalSuffix gives for the
     * number: "22nd" returns 22, while "22st" throws. A digit run too large for an int also
     * throws, from Integer.parseInt.
     */
    public static int parseOrdinal(String value) throws NumberFormatException {
        java.util.regex.Matcher m = ordinalRegex.matcher(value);
        if (!m.matches()) {
            throw new NumberFormatException(Localise.format("%s is not an ordinal number", value));
        }
        int i = Integer.parseInt(m.group(1));
        String suffix = m.group(2);
        if (suffix != null) {
            String requiredSuffix = getOrdinalSuffix(i);
            if (!suffix.equals(requiredSuffix)) {
                throw new NumberFormatException(Localise.format("%s has an incompatible suffix", value));
            }
        }
        return i;
    }

    /**
     * Integer.MIN_VALUE shows as minName and Integer.MAX_VALUE as maxName when those names are
     * non-empty. Any other value, or a null or empty name, falls back to plain decimal digits.
     */
    public static String toString(int value, String minName, String maxName) {
        if ((value == Integer.MIN_VALUE) && !StringUtils.isNullOrEmpty(minName)) {
            return minName;
        }
        else if ((value == Integer.MAX_VALUE) && !StringUtils.isNullOrEmpty(maxName)) {
            return maxName;
        }
        return Long.toString(value);
    }

    public static String toString(long value, String minName, String maxName) {
        if ((value == Long.MIN_VALUE) && !StringUtils.isNullOrEmpty(minName)) {
            return minName;
        }
        else if ((value == Long.MAX_VALUE) && !StringUtils.isNullOrEmpty(maxName)) {
            return maxName;
        }
        return Long.toString(value);
    }
}
