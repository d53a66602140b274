/*
 * Stand-in for the host framework's SupplierWithIOException: a supplier that may fail with an IOException.
 */
package com.inet.lib.io;

import java.io.IOException;

/**
 * Supplies a value, for example a stream that is opened only when it is needed.
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface SupplierWithIOException<T> {

    /**
     * @return the value
     * @throws IOException if the value can not be supplied
     */
    T get() throws IOException;
}
