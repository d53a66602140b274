/*
 * Stand-in for the host framework's BinaryDataKey: names a kind of binary data stored for user
 * accounts (an avatar, for example).
 */
package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * The key of binary data of user accounts.
 */
public class BinaryDataKey {

    private final String key;

    /**
     * @param key the name of the data
     */
    public BinaryDataKey( String key ) {
        this.key = key;
    }

    /**
     * @return the name of the data
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof BinaryDataKey && Objects.equals( ( (BinaryDataKey)obj ).key, key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
