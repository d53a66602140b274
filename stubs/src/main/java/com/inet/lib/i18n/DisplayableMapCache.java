/*
 * Stand-in for the host framework's DisplayableMapCache: the map key -> display name of a list of
 * displayable keys, kept per owner and locale.
 */
package com.inet.lib.i18n;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import com.inet.http.servlet.ClientLocale;

/**
 * Caches display name maps per owner and locale.
 */
public class DisplayableMapCache {

    private static final Map<Object, Map<Locale, Entry>> CACHE = new WeakHashMap<>();

    /**
     * Returns the map of the keys to their display names in the thread's client locale. The map is
     * built once per owner, locale and version and then reused.
     * @param <K> the type of the keys
     * @param keys the displayable keys
     * @param owner the owner of the cached map, for example the search tag that offers it
     * @param version the version of the keys; another version builds the map again
     * @return the unmodifiable map in the order of the keys
     */
    public static <K> Map<K, String> getMap( Collection<? extends DisplayableKey<K>> keys, Object owner, int version ) {
        Locale locale = ClientLocale.getThreadLocale();
        synchronized( CACHE ) {
            Map<Locale, Entry> perLocale = CACHE.computeIfAbsent( owner, o -> new java.util.HashMap<>() );
            Entry entry = perLocale.get( locale );
            if( entry == null || entry.version != version ) {
                Map<K, String> map = new LinkedHashMap<>();
                for( DisplayableKey<K> key : keys ) {
                    map.put( key.getKey(), key.getDisplayName() );
                }
                entry = new Entry( version, Collections.unmodifiableMap( map ) );
                perLocale.put( locale, entry );
            }
            @SuppressWarnings( "unchecked" )
            Map<K, String> map = (Map<K, String>)entry.map;
            return map;
        }
    }

    private static class Entry {

        private final int       version;

        private final Map<?, String> map;

        Entry( int version, Map<?, String> map ) {
            this.version = version;
            this.map = map;
        }
    }
}
