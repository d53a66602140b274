/*
 * Stand-in for the host's theme plug-in's ThemeResource: registered in the ServerPluginManager,
 * it adds a LESS style sheet to the theme of a plug-in's web application.
 */
package com.inet.shared.plugins.theme.server;

import java.net.URL;

/**
 * A style sheet of a theme.
 */
public class ThemeResource {

    private final int    priority;

    private final String pluginId;

    private final URL    url;

    /**
     * A style sheet with the default priority 100.
     * @param pluginId the plug-in whose web application gets the style sheet
     * @param url the LESS style sheet
     */
    public ThemeResource( String pluginId, URL url ) {
        this( 100, pluginId, url );
    }

    /**
     * @param priority the position among the style sheets of the application, the higher the earlier
     * @param pluginId the plug-in whose web application gets the style sheet
     * @param url the LESS style sheet
     */
    public ThemeResource( int priority, String pluginId, URL url ) {
        this.priority = priority;
        this.pluginId = pluginId;
        this.url = url;
    }

    /**
     * @return the position among the style sheets of the application, the higher the earlier
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the plug-in whose web application gets the style sheet
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * @return the LESS style sheet
     */
    public URL getUrl() {
        return url;
    }
}
