/*
 * Static helpers for strings and lists: blank and empty tests with null-safe conversions, a
 * growable list builder and a duplicate check that throws BusinessException.
 */
package com.raldefen.common.core.utils;

import com.raldefen.common.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Dtils {
    public static boolean isBlank(String value) {
        // Null counts as blank, and so does text of only whitespace, as String.isBlank decides.
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** A list that can be added to. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Arrays.asList alone is fixed-size; copying it into an ArrayList lets callers add and
        // remove.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /** Throws naming the source and the first item that stands twice in the list. */
    public static void ensureNoDuplicates(String source, List<?> items) {
        Set<Object> seen = new HashSet<>();
        for (Object item : items) {
            // Duplicates are found by equals and hashCode, so in a Field list two fields with one
            // name clash; for [a, b, a] it throws on the second a.
            if (!seen.add(item)) throw new BusinessException("Duplicate [" + item + "] in " + source);
        }
    }
}
