/*
 * Stand-in for the host framework's MemorySize: objects that estimate their size in the heap, used
 * to weigh cache entries.
 */
package com.inet.cache;

import java.util.Collection;
import java.util.Map;

/**
 * An object that can estimate its size in memory.
 */
public interface MemorySize {

    /** The estimated size of an object reference and header that is not measured further. */
    int OBJECT_SIZE = 16;

    /**
     * @return the estimated size of this object in bytes
     */
    long getSizeInMemory();

    /**
     * Estimates the size of a map with its keys and values.
     * @param map the map, may be null
     * @return the estimated size in bytes
     */
    static long getSizeOfMap( Map<?, ?> map ) {
        if( map == null ) {
            return 0;
        }
        long size = OBJECT_SIZE + 32L * map.size();
        for( Map.Entry<?, ?> entry : map.entrySet() ) {
            size += getSizeOf( entry.getKey() ) + getSizeOf( entry.getValue() );
        }
        return size;
    }

    /**
     * Estimates the size of a single object: strings by their length, collections and maps by their
     * elements, objects that measure themselves by their own figure, anything else as one object.
     * @param value the object, may be null
     * @return the estimated size in bytes
     */
    static long getSizeOf( Object value ) {
        if( value == null ) {
            return 0;
        }
        if( value instanceof MemorySize ) {
            return ( (MemorySize)value ).getSizeInMemory();
        }
        if( value instanceof CharSequence ) {
            return 40 + 2L * ( (CharSequence)value ).length();
        }
        if( value instanceof Map ) {
            return getSizeOfMap( (Map<?, ?>)value );
        }
        if( value instanceof Collection ) {
            long size = OBJECT_SIZE + 8L * ( (Collection<?>)value ).size();
            for( Object element : (Collection<?>)value ) {
                size += getSizeOf( element );
            }
            return size;
        }
        return OBJECT_SIZE;
    }
}
