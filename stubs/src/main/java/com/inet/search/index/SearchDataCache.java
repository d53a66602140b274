/*
 * Stand-in for the host framework's search data cache: the source of the entries of an index. The
 * index reads all entries when it gets the cache, and again each entry the cache reports changed.
 */
package com.inet.search.index;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entries of an index: ids and their values by tag key.
 * @param <K> the type of the ids
 */
public abstract class SearchDataCache<K> {

    private final List<Listener<K>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the ids of all entries
     */
    public abstract Collection<K> getKeys();

    /**
     * @param key the id of an entry
     * @return its values by tag key, null if there is no such entry
     */
    public abstract Map<String, ?> get( K key );

    /**
     * Reports that an entry was added or changed; the indexes read it again.
     * @param key the id of the entry
     */
    public void fireEntryChanged( K key ) {
        for( Listener<K> listener : listeners ) {
            listener.changed( key );
        }
    }

    /**
     * Reports that an entry was removed.
     * @param key the id of the entry
     */
    public void fireEntryRemoved( K key ) {
        for( Listener<K> listener : listeners ) {
            listener.removed( key );
        }
    }

    /**
     * Reports that any entry may have changed; the indexes read all again.
     */
    public void fireAllChanged() {
        for( Listener<K> listener : listeners ) {
            listener.reloaded();
        }
    }

    void addListener( Listener<K> listener ) {
        listeners.add( listener );
    }

    void removeListener( Listener<K> listener ) {
        listeners.remove( listener );
    }

    /**
     * What an index does on the reports.
     */
    interface Listener<K> {

        void changed( K key );

        void removed( K key );

        void reloaded();
    }
}
