/*
 * Returns the given capture group only when the whole text matches, otherwise null.
 */
package com.melrelix.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
    public static String getGroup(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        return matcher.matches() ? matcher.group(group) : null;
    }
}
