package com.melrelix.core;

/**
 * Static helpers for reading booleans from text, e.g. config values and licence properties.
 */
public class BooleanUtils {

    /**
     * "true" or "yes" give TRUE and "false" or "no" give FALSE, in any letter case. Null gives
     * null.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static Boolean valueOf(String value) throws IllegalArgumentException {
        if (value == null) {
            return null;
        }
        if (isTrueYes(value)) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(Localise.format("Invalid boolean value - %1$s", value));
    }

    /**
     * True only for "true" or "yes", in any letter case.
     */
    public static boolean isTrueYes(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }
}
