/*
 * Stand-in for the host framework's Hash: names a user or a group by type and id.
 */
package com.inet.usersandgroups.api;

import java.util.Objects;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or a group.
 */
@JsonData
public class Hash {

    private Type type;

    private GUID id;

    /**
     * @param type whether a user or a group is named
     * @param id the id of the user or group
     */
    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    /**
     * @return whether a user or a group is named
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the id
     */
    public GUID getId() {
        return id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Hash && ( (Hash)obj ).type == type && Objects.equals( ( (Hash)obj ).id, id );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, id );
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
