/*
 * Stand-in for the host framework's group type: the kind of a user group (all users,
 * administrators, or a type a plug-in defines). Types are compared by identity.
 */
package com.inet.usersandgroups.api.groups;

/**
 * The kind of a user group.
 */
public class GroupType {

    private final String name;

    /**
     * @param name the name of the type
     */
    public GroupType( String name ) {
        this.name = name;
    }

    /**
     * @return the name of the type
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
