package com.melrelix.core;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for arrays.
 */
public class ArrayUtils {

    /**
     * A fixed-size list backed by the values, e.g. the property types a job accepts.
     */
    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return Arrays.asList(values);
    }
}
