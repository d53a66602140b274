/*
 * Stand-in for the host framework's ConfigurableField: a field whose visibility and order users
 * can configure, identified by its key.
 */
package com.inet.field;

/**
 * A field that can be configured by its key.
 */
public interface ConfigurableField {

    /**
     * @return the key of the field
     */
    String getFieldKey();
}
