package com.raldefen.common.core.model;

import java.util.LinkedHashMap;

/**
 * One row of values keyed by field name, in the order they were set.
 */
public class Record extends LinkedHashMap<String, Object> {
    /**
     * Setting a name again replaces its value but keeps its first position.
     */
    public Record set(String name, Object value) {
        put(name, value);
        return this;
    }
}
