/*
 * Stand-in for the host framework's help container: it keeps the registered help providers.
 */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the help providers that the plug-ins register.
 */
public class HelpProviderContainer {

    private final List<Object> providers = new ArrayList<>();

    /**
     * Adds a help provider.
     * @param provider the provider
     */
    public void add( Object provider ) {
        providers.add( provider );
    }

    /**
     * @return the registered providers
     */
    public List<Object> getProviders() {
        return providers;
    }
}
