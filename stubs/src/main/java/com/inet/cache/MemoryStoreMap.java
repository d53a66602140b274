/*
 * Stand-in for the host framework's MemoryStoreMap: a map held in memory whose entries expire a
 * set time after they were stored (or last read). A null key is allowed.
 */
package com.inet.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A map in memory with entries that expire.
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryStoreMap<K, V> {

    private final Map<K, Entry<V>> entries = Collections.synchronizedMap( new HashMap<>() );

    private volatile long          timeoutMillis = Long.MAX_VALUE;

    private volatile boolean       renewOnAccess;

    private static class Entry<V> {

        private final V       value;

        private volatile long lastTouched = System.currentTimeMillis();

        Entry( V value ) {
            this.value = value;
        }
    }

    /**
     * Creates a map whose entries do not expire.
     */
    public MemoryStoreMap() {
    }

    /**
     * Creates a map whose entries expire.
     * @param seconds the time in seconds after which an entry expires
     * @param renewOnAccess whether reading an entry starts its time anew
     */
    public MemoryStoreMap( int seconds, boolean renewOnAccess ) {
        setTimeout( seconds, renewOnAccess );
    }

    /**
     * Sets the time after which an entry expires.
     * @param seconds the time in seconds
     * @param renewOnAccess whether reading an entry starts its time anew
     */
    public void setTimeout( int seconds, boolean renewOnAccess ) {
        this.timeoutMillis = seconds * 1000L;
        this.renewOnAccess = renewOnAccess;
    }

    /**
     * @param key the key
     * @return whether an entry that has not expired is stored for the key
     */
    public boolean containsKey( K key ) {
        return entry( key ) != null;
    }

    /**
     * @param key the key
     * @return the value of the entry that has not expired, null if none
     */
    public V get( K key ) {
        Entry<V> entry = entry( key );
        if( entry == null ) {
            return null;
        }
        if( renewOnAccess ) {
            entry.lastTouched = System.currentTimeMillis();
        }
        return entry.value;
    }

    /**
     * Stores a value; its time starts now.
     * @param key the key
     * @param value the value
     */
    public void put( K key, V value ) {
        entries.put( key, new Entry<>( value ) );
    }

    /**
     * Returns the value of the entry that has not expired, or stores and returns a new value.
     * @param key the key
     * @param creator gives the new value for the key
     * @return the value
     */
    public synchronized V computeIfAbsent( K key, Function<? super K, ? extends V> creator ) {
        Entry<V> entry = entry( key );
        if( entry != null ) {
            if( renewOnAccess ) {
                entry.lastTouched = System.currentTimeMillis();
            }
            return entry.value;
        }
        V value = creator.apply( key );
        put( key, value );
        return value;
    }

    private Entry<V> entry( K key ) {
        Entry<V> entry = entries.get( key );
        if( entry != null && System.currentTimeMillis() - entry.lastTouched > timeoutMillis ) {
            entries.remove( key, entry );
            return null;
        }
        return entry;
    }
}
