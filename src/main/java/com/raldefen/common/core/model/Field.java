/*
 * Wraps a column name, with equality, hash and text all taken from the name alone, so fields work
 * as set or map keys and print as their names.
 */
package com.raldefen.common.core.model;

import java.util.Objects;

/**
 * A named column; two fields with one name are equal.
 */
public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Two fields whose names are both null are equal.
        return other instanceof Field && Objects.equals(name, ((Field) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
