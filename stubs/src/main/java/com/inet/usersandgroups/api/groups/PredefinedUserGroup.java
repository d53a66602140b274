/*
 * Stand-in for the host framework's PredefinedUserGroup: a group that a plug-in defines and that
 * always exists; the group manager creates it when it is registered.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

/**
 * A group that always exists.
 */
public class PredefinedUserGroup {

    private final GUID      id;

    private final GroupType type;

    private final String    name;

    /**
     * @param id the fixed id of the group
     * @param type the kind of group
     * @param name the name
     */
    public PredefinedUserGroup( GUID id, GroupType type, String name ) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    /**
     * @return the fixed id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the kind of group
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
}
