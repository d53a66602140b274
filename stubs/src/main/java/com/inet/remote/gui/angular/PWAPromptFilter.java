/*
 * Stand-in for the host framework's PWAPromptFilter: registered in the ServerPluginManager, it
 * decides whether the web client offers the current user to install it as an app; the configuration
 * chooses the filter by its extension name.
 */
package com.inet.remote.gui.angular;

import com.inet.plugin.NamedExtension;

/**
 * Decides whether the app installation prompt is shown.
 */
public interface PWAPromptFilter extends NamedExtension {

    /**
     * @return whether the prompt may be shown to the current user
     */
    boolean canShowPWAPrompt();

    /**
     * @return the name of the filter in the language of the current request
     */
    String getDisplayName();
}
