/*
 * Stand-in for the host framework's help container: it keeps the registered help providers; a
 * provider that needs plug-ins is kept only when they are loaded.
 */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;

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

    /**
     * Adds a help provider if the plug-ins it needs are loaded.
     * @param provider the provider
     * @param requiredPlugins the ids of the plug-ins whose help it extends; it is kept only when all are
     *            loaded
     */
    public void add( HelpProviderImpl provider, String... requiredPlugins ) {
        for( String pluginId : requiredPlugins ) {
            if( !ServerPluginManager.getInstance().isPluginLoaded( pluginId ) ) {
                return;
            }
        }
        providers.add( provider );
    }

    /**
     * Tells whether the current user may see a help page: the page belongs to the provider with the
     * longest key that the page key starts with (compared in lower case), and that provider decides.
     * @param pageKey the key of the page, for example "configuration.autotext"
     * @return whether the page is shown; false if no provider has it
     */
    public boolean isVisible( String pageKey ) {
        String key = pageKey.toLowerCase();
        HelpProviderImpl owner = null;
        for( Object provider : providers ) {
            if( provider instanceof HelpProviderImpl ) {
                String providerKey = ( (HelpProviderImpl)provider ).getKey().toLowerCase();
                if( ( key.equals( providerKey ) || key.startsWith( providerKey + '.' ) )
                                && ( owner == null || providerKey.length() > owner.getKey().length() ) ) {
                    owner = (HelpProviderImpl)provider;
                }
            }
        }
        return owner != null && owner.isVisible( new HelpPage( pageKey ) );
    }
}
