package com.melrelix.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for collections. Each returns a new collection that the caller may change.
 */
public class CollectionUtils {

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * The distinct values in their first order.
     */
    public static <T> Set<T> asSet(Collection<T> values) {
        return new LinkedHashSet<>(values);
    }

    /**
     * The union of both sets, the first set's values first.
     */
    public static <T> Set<T> join(Set<T> set1, Set<T> set2) {
        Set<T> set = new LinkedHashSet<>(set1);
        set.addAll(set2);
        return set;
    }

    /**
     * The values in their natural order. They must be Comparable, or ClassCastException is thrown.
     */
    public static <T> List<T> sort(Collection<T> values) {
        List<T> list = new ArrayList<>(values);
        list.sort(null);
        return list;
    }
}
