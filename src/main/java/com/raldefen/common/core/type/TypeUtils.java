package com.raldefen.common.core.type;

import java.util.Comparator;
import java.util.function.Function;

public class TypeUtils {
    /** The value's text; null stays null. */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /** Orders values by the key that the function extracts. */
    public static <T, K extends Comparable<? super K>> Comparator<T> compare(Function<? super T, ? extends K> key) {
        // Comparing throws NullPointerException when the function gives null for a value.
        return Comparator.comparing(key);
    }
}
