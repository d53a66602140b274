/*
 * Stand-in for the host framework's ApplicationDescription: what the core plug-in tells about the
 * application the server is (its name and icon), shown by the host.
 */
package com.inet.plugin;

import java.net.URL;

/**
 * Describes the application of the server.
 */
public interface ApplicationDescription {

    /**
     * @return the name of the application in the language of the current request
     */
    String getApplicationName();

    /**
     * @return the icon of the application, null if it has none
     */
    URL getIcon();
}
