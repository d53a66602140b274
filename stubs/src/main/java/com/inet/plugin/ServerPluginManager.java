/*
 * Stand-in for the host framework's plug-in manager: it keeps the extensions that the plug-ins
 * register, tells which plug-ins are loaded (from the settings) and runs code for loaded ones.
 */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Keeps the registered extensions of all plug-ins.
 */
public class ServerPluginManager {

    /**
     * The states of the plug-in manager.
     */
    public enum ServerPluginManagerState {
        /** the plug-ins are registering and initialising */
        INIT,
        /** all plug-ins are started */
        RUNNING
    }

    private static final ServerPluginManager      INSTANCE   = new ServerPluginManager();

    private final Map<Class<?>, List<Object>>      extensions = new LinkedHashMap<>();

    private final Set<String>                      loaded     = new HashSet<>();

    private final Map<String, ServerPluginDescription> descriptions = new LinkedHashMap<>();

    private String                                 corePluginId;

    private ServerPluginManagerState               state      = ServerPluginManagerState.INIT;

    /**
     * @return the instance
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param extension the extension
     */
    public synchronized <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( extension );
    }

    /**
     * Removes an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param extension the extension
     */
    public synchronized <T> void unregister( Class<T> type, T extension ) {
        List<Object> list = extensions.get( type );
        if( list != null ) {
            list.remove( extension );
        }
    }

    /**
     * Returns the extensions of a type.
     * @param <T> the extension type
     * @param type the extension type
     * @return a new list of the registered extensions
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type ) {
        return new ArrayList<>( (Collection<T>)extensions.getOrDefault( type, List.of() ) );
    }

    /**
     * Returns the one extension of a type.
     * @param <T> the extension type
     * @param type the extension type
     * @return the extension
     * @throws IllegalStateException if none or more than one is registered
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions of " + type.getName() + " registered, expected one" );
        }
        return list.get( 0 );
    }

    /**
     * Returns the extension of a type with the given name.
     * @param <T> the extension type
     * @param type the extension type
     * @param name the name of the extension
     * @param throwIfMissing whether a missing extension is an error
     * @return the extension, or null if none has that name and throwIfMissing is false
     * @throws IllegalStateException if none has that name and throwIfMissing is true
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean throwIfMissing ) {
        for( T ext : get( type ) ) {
            if( ext instanceof NamedExtension && name.equals( ( (NamedExtension)ext ).getExtensionName() ) ) {
                return ext;
            }
        }
        if( throwIfMissing ) {
            throw new IllegalStateException( "no extension of " + type.getName() + " named " + name );
        }
        return null;
    }

    /**
     * Sets the plug-ins that count as loaded.
     * @param pluginIds the plug-in ids
     */
    public synchronized void setLoadedPlugins( Collection<String> pluginIds ) {
        loaded.clear();
        loaded.addAll( pluginIds );
    }

    /**
     * Adds a loaded plug-in with its description.
     * @param description the description
     * @param core whether it is the core plug-in of the server
     */
    public synchronized void addPlugin( ServerPluginDescription description, boolean core ) {
        loaded.add( description.getId() );
        descriptions.put( description.getId(), description );
        if( core ) {
            corePluginId = description.getId();
        }
    }

    /**
     * @param pluginId the plug-in id
     * @return whether the plug-in is loaded
     */
    public synchronized boolean isPluginLoaded( String pluginId ) {
        return loaded.contains( pluginId );
    }

    /**
     * @param pluginId the plug-in id
     * @return the description of a loaded plug-in, or a plain one for a plug-in loaded by name only
     */
    public synchronized ServerPluginDescription getPluginDescription( String pluginId ) {
        ServerPluginDescription description = descriptions.get( pluginId );
        return description != null || !loaded.contains( pluginId ) ? description : new ServerPluginDescription( pluginId, "" );
    }

    /**
     * @return the id of the core plug-in
     */
    public synchronized String getCorePluginId() {
        return corePluginId;
    }

    /**
     * @return the state
     */
    public synchronized ServerPluginManagerState getState() {
        return state;
    }

    /**
     * Sets the state and tells the registered {@link ServerPluginManagerListener}s.
     * @param state the state
     */
    public void setState( ServerPluginManagerState state ) {
        synchronized( this ) {
            this.state = state;
        }
        for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) ) {
            listener.stateChanged( state );
        }
    }

    /**
     * Runs the code if the plug-in is loaded.
     * @param pluginId the plug-in id
     * @param code the code
     */
    public void runIfPluginLoaded( String pluginId, Executable code ) {
        if( isPluginLoaded( pluginId ) ) {
            code.execute();
        }
    }

    /**
     * Creates and runs the code if the plug-in is loaded. The code is created only then, so that it
     * may use classes of that plug-in.
     * @param pluginId the plug-in id
     * @param code creates the code
     */
    public void runIfPluginLoaded( String pluginId, Supplier<? extends Executable> code ) {
        if( isPluginLoaded( pluginId ) ) {
            code.get().execute();
        }
    }
}
