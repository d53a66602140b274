package com.inet.helpdesk.shared.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from int keys to values of one type. It is safe for several threads; the key array and the value list it
 * hands out are copies.
 *
 * @param <V> the type of the values
 */
public class TypespecificIntMap<V> {

    private final Map<Integer, V> map = new HashMap<>();

    /**
     * @param key the key
     * @return the value of the key, null if it has none
     */
    public synchronized V get( int key ) {
        return map.get( key );
    }

    /**
     * Sets the value of a key.
     * @param key the key
     * @param value the value
     * @return the value the key had before, null if none
     */
    public synchronized V put( int key, V value ) {
        return map.put( key, value );
    }

    /**
     * Removes a key with its value.
     * @param key the key
     * @return the value the key had, null if none
     */
    public synchronized V remove( int key ) {
        return map.remove( key );
    }

    /**
     * @return all keys at the time of the call
     */
    public synchronized int[] getAllKeys() {
        return map.keySet().stream().mapToInt( Integer::intValue ).toArray();
    }

    /**
     * @return all values at the time of the call
     */
    public synchronized List<V> getValueList() {
        return new ArrayList<>( map.values() );
    }
}
