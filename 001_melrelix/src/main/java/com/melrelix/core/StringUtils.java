package com.melrelix.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for text.
 */
public class StringUtils {

    /**
     * True for null and for a value whose text is empty.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * Null becomes "".
     */
    public static String get(String value) {
        return get(value, "");
    }

    /**
     * The value, or defaultValue when it is null or empty, e.g. an optional regex group.
     */
    public static String get(String value, String defaultValue) {
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    /**
     * The text of each value with separator between them, e.g. "a b c". A null value is written
     * as "null".
     */
    public static String join(String separator, Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> i = values.iterator();
        while (i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String join(String separator, String[] values) {
        return join(separator, Arrays.asList(values));
    }

    /**
     * Joins the values from index from up to, but not including, index to.
     */
    public static String join(String separator, int from, int to, String[] values) {
        return join(separator, range(from, to, values));
    }

    /**
     * As join, but lastSeparator goes before the last value, e.g. "a, b & c" with ", " and " & ".
     */
    public static String join(String separator, String lastSeparator, Collection<?> values) {
        List<?> list = new ArrayList<>(values);
        if (list.size() < 2) {
            return join(separator, list);
        }
        return join(separator, list.subList(0, list.size() - 1)) + lastSeparator + list.get(list.size() - 1);
    }

    public static String join(String separator, String lastSeparator, String... values) {
        return join(separator, lastSeparator, Arrays.asList(values));
    }

    /**
     * The values from index from up to, but not including, index to.
     */
    public static String[] range(int from, int to, String[] values) {
        return Arrays.copyOfRange(values, from, to);
    }

    /**
     * Splits on whitespace into arguments, as split(text, true) does.
     */
    public static String[] split(String text) {
        return split(text, true);
    }

    /**
     * Splits on whitespace, except inside single or double quotes, e.g. "mail -s 'a b' c" gives
     * mail, -s, 'a b' and c. Runs of whitespace, and whitespace at either end, give no empty
     * values. With unquote the quote characters are removed (a b), as for arguments given
     * straight to a process; without it they stay, as for a command line that a remote shell
     * reads again.
     */
    public static String[] split(String text, boolean unquote) {
        List<String> values = new ArrayList<>();
        StringBuilder value = null;
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (quote == 0 && Character.isWhitespace(c)) {
                if (value != null) {
                    values.add(value.toString());
                    value = null;
                }
                continue;
            }
            if (value == null) {
                value = new StringBuilder();
            }
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
                if (unquote) {
                    continue;
                }
            } else if (c == quote) {
                quote = 0;
                if (unquote) {
                    continue;
                }
            }
            value.append(c);
        }
        if (value != null) {
            values.add(value.toString());
        }
        return values.toArray(new String[0]);
    }

    /**
     * Splits text around each match of pattern, e.g. "a <b>x</b> c" around HTML elements gives
     * "a ", "<b>x</b>" and " c".
     *
     * @param includeMatches whether the matched text is returned too, in its place
     * @param includeEmpty whether empty text between matches, or at either end, is returned
     */
    public static List<String> split(String text, Pattern pattern, boolean includeMatches, boolean includeEmpty) {
        List<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        int start = 0;
        while (matcher.find()) {
            String value = text.substring(start, matcher.start());
            if (includeEmpty || !value.isEmpty()) {
                values.add(value);
            }
            if (includeMatches) {
                values.add(matcher.group());
            }
            start = matcher.end();
        }
        String value = text.substring(start);
        if (includeEmpty || !value.isEmpty()) {
            values.add(value);
        }
        return values;
    }

    /**
     * The first letter upper case and the rest lower case, e.g. SERVER gives "Server".
     */
    public static String capitalise(Object value) {
        String s = value.toString();
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * Compares in a time that does not depend on where the texts differ, so a password hash
     * cannot be guessed from the time taken. Two nulls are equal.
     */
    public static boolean constantEquals(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        return MessageDigest.isEqual(s1.getBytes(StandardCharsets.UTF_8), s2.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The SHA-256 digest of the UTF-8 text as 64 lower-case hex digits. The same text always
     * gives the same hash, so it can be stored and compared, and used as a file name. Callers
     * that store password hashes add a salt to the text first.
     */
    public static String hashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text before the first separator, or all of it if there is none.
     */
    public static String firstToken(String text, String separator) {
        int i = text.indexOf(separator);
        return (i < 0) ? text : text.substring(0, i);
    }

    /**
     * Removes every occurrence of each of the characters, e.g. "MAC OS X" without " " gives
     * "MACOSX".
     */
    public static String strip(String text, String characters) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (characters.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text without prefix, or unchanged if it does not start with it.
     */
    public static String stripPrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * The trimmed text before the first marker, e.g. "text/html; charset=UTF-8" with ";" gives
     * "text/html".
     */
    public static String stripComment(String text, String marker) {
        int i = text.indexOf(marker);
        return ((i < 0) ? text : text.substring(0, i)).trim();
    }

    /**
     * Reduces each run of spaces to one space.
     */
    public static String stripDuplicateSpaces(String text) {
        return text.replaceAll(" {2,}", " ");
    }

    /**
     * Removes whitespace from the end only.
     */
    public static String trimEnd(String text) {
        return text.stripTrailing();
    }

    /**
     * Removes one pair of matching single or double quotes around the text, e.g. "\"a b\"" gives
     * "a b". Other text is returned unchanged.
     */
    public static String unquote(String text) {
        if (text.length() >= 2) {
            char c = text.charAt(0);
            if ((c == '"' || c == '\'') && text.charAt(text.length() - 1) == c) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * A changeable map holding the one entry, e.g. a request parameter.
     */
    public static Map<String, String> asMap(String name, String value) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(name, value);
        return map;
    }

    /**
     * The UTF-8 bytes of the text as a stream.
     */
    public static InputStream asStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The value as one CSV field (RFC 4180): quoted when it holds a comma, a double quote or a
     * line break, with each double quote doubled. Null, e.g. an SQL NULL, gives an empty field.
     */
    public static String csvQuote(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * The character repeated count times, e.g. an underline.
     */
    public static String fill(char c, int count) {
        return String.valueOf(c).repeat(count);
    }

    /**
     * The standard Base64 form of the UTF-8 text.
     */
    public static String toBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The UTF-8 text of standard Base64.
     *
     * @throws IllegalArgumentException if the value is not Base64
     */
    public static String fromBase64(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * How many times part occurs in text, not overlapping, e.g. "/" in "/a/b" gives 2.
     */
    public static int count(String part, String text) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }
}
