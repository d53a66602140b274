package com.inet.helpdesk.core.data;

/**
 * Tells whether the server has finished its initialization, so that the clients may be served.
 */
@FunctionalInterface
public interface ServerInitializerStatus {

    /**
     * @return true once the server is initialized and serves its clients
     */
    boolean isInitialized();
}
